// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;

/** The game client. */
public class Minecraft {
    public final File gameDirectory;
    public final Options options;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public Object screen;
    protected IntegratedServer singleplayerServer;
    private final RenderTarget mainRenderTarget;
    protected volatile boolean running = true;
    protected int fps;

    public Minecraft(File gameDirectory, Options options, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.options = options;
        this.mainRenderTarget = new RenderTarget(width, height);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public int getFps() {
        return fps;
    }

    public void setScreen(Object screen) {
        this.screen = screen;
    }

    /** Asks the client to close. */
    public void stop() {
        running = false;
    }
}
