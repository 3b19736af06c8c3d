// Stand-in for Minecraft's net.minecraft.client.Options: only the members this project calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    private final int renderDistance;

    public Options(int renderDistance) {
        this.renderDistance = renderDistance;
    }

    /**
     * This is a fixed value here; in the real client, it is capped by the server's view distance.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
