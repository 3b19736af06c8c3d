// Stand-in for Minecraft's client start (net.minecraft.client.main.Main): runs the mods' entrypoints, starts the integrated
// server on a world, joins the player to it and runs the client until it is stopped; console lines run as that player.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Usage: {@code Main [--world DIR] [--hybrid] [--seed N] [--player NAME]}; the world folder is
 * {@code saves/world} under the game folder unless given. Console lines run as the player, as on
 * the dedicated server ({@code use} and {@code break} included); {@code stop} closes the client.
 * The render distance is the server's view distance, {@code -Drealearth.host.viewDistance}.
 */
public final class Main {
    /** The window's size, for screenshots. */
    private static final int WIDTH = 854, HEIGHT = 480;

    private Main() {
    }

    public static void main(String[] args) {
        net.minecraft.server.Main.Options options = net.minecraft.server.Main.Options.parse(args, Path.of("saves", "world"));
        Running running = start(options.world(), options.hybrid(), options.seed(), options.name());
        // Without a console, the client runs on until stopped.
        net.minecraft.server.Main.console(running::run, () -> true, false, running.client::stop);
        running.join();
        System.exit(0);
    }

    /** A started client, its integrated server, the player that joined and the client's thread. */
    public record Running(Minecraft client, IntegratedServer server, ServerPlayer player, Thread thread) {
        /** Runs one console line on the server thread, as the player; done when it has run. */
        public CompletableFuture<Void> run(String line) {
            return server.submit(() -> net.minecraft.server.Main.act(server, player, line));
        }

        /** Waits until the client has closed and its server has stopped. */
        public void join() {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Closes the client and waits for it. */
        public void stop() {
            client.stop();
            join();
        }
    }

    /**
     * Runs the main and then the client entrypoints, starts the integrated server on the world
     * folder from the split or the hybrid preset, lets the player join it in the overworld as an
     * operator (a world with cheats allowed), and starts the client's thread.
     */
    public static Running start(Path world, boolean hybrid, long seed, String name) {
        Bootstrap.bootStrap();
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Minecraft client = new Minecraft(gameDir.toFile(),
                new Options(Integer.getInteger("realearth.host.viewDistance", 3)), WIDTH, HEIGHT);
        IntegratedServer server = new IntegratedServer(gameDir, gameDir.resolve(world),
                Identifier.fromNamespaceAndPath("realearth", hybrid ? "hybrid" : "split"), seed);
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        CompletableFuture<ServerPlayer> joined = new CompletableFuture<>();
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            if (started != server) return;
            started.execute(() -> {
                ServerLevel level = server.overworld();
                ServerPlayer player = new ServerPlayer(server, level, profile);
                server.getPlayerList().op(player.nameAndId());
                server.getPlayerList().placeNewPlayer(player, level, client.connection());
                System.out.println(name + " joined the game");
                joined.complete(player);
            });
        });
        Thread serverThread = new Thread(() -> {
            try {
                server.runServer();
            } catch (RuntimeException e) {
                joined.completeExceptionally(e);
                throw e;
            }
        }, "Server thread");
        serverThread.start();
        ServerPlayer player = joined.join();
        Thread clientThread = new Thread(() -> {
            try {
                client.run(server, profile);
            } finally {
                try {
                    serverThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "Render thread");
        clientThread.start();
        return new Running(client, server, player, clientThread);
    }
}
