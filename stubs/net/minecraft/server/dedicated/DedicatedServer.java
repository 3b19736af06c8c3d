// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer: only the members this project calls.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** A server on its own, with no client in the process. */
public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path serverDirectory, Path worldPath, Identifier preset, long seed) {
        super(serverDirectory, worldPath, preset, seed);
    }
}
