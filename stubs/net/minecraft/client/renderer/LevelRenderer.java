// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only the members this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/** Draws the level; the stand-in client draws nothing. */
public class LevelRenderer {
    private final SectionRenderDispatcher dispatcher = new SectionRenderDispatcher();

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return dispatcher;
    }

    /**
     * Fixed text; the game reports real section counts.
     */
    public String getSectionStatistics() {
        return "C: 0/0 (no renderer)";
    }
}
