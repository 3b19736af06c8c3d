// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only the members this project calls.
package net.minecraft.client.renderer.chunk;

/** Builds the meshes of chunk sections; nothing is rendered here, so nothing waits. */
public class SectionRenderDispatcher {
    public int getCompileQueueSize() {
        return 0;
    }
}
