// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only the members this project calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs in the same process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir, Path worldPath, Identifier preset, long seed) {
        super(gameDir, worldPath, preset, seed);
    }
}
