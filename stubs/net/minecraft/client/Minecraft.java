// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members this project calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The game client, playing a world of its integrated server: it ticks 20 times a second, handles
 * the payloads the server sends on its own thread, and keeps its level in step with the player's
 * level on the server and the chunks there within the render distance (sharing the server's chunk
 * objects). Nothing is drawn; each tick counts as a frame.
 */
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
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The chunks the client's level holds, packed. */
    private final LongSet chunks = new LongOpenHashSet();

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

    /** Runs a task on the client thread before its next tick. */
    public void execute(Runnable task) {
        // The task is always queued, even when called on the client thread, where the real client
        // runs it at once.
        tasks.add(task);
    }

    /** The client's end of its player's connection: payloads go to their receivers on the client thread. */
    public ServerGamePacketListenerImpl.ClientSink connection() {
        return new ServerGamePacketListenerImpl.ClientSink() {
            @Override
            public void receive(Packet packet) {
                if (packet instanceof ClientboundCustomPayloadPacket p) {
                    execute(() -> ClientPlayNetworking.handle(Minecraft.this, p.payload()));
                }
            }

            @Override
            public boolean accepts(Identifier channel) {
                return ClientPlayNetworking.hasReceiver(channel);
            }
        };
    }

    /**
     * Plays on the integrated server, where the player has joined, on the calling thread until
     * {@link #stop()} or until the server stops; then leaves, firing the disconnect event, and
     * halts the server.
     */
    public void run(IntegratedServer server, GameProfile profile) {
        singleplayerServer = server;
        long next = System.nanoTime();
        long second = next;
        int frames = 0;
        try {
            while (running && server.isRunning()) {
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                server.execute(() -> follow(server, profile));
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
                frames++;
                if (System.nanoTime() - second >= 1_000_000_000L) {
                    fps = frames;
                    frames = 0;
                    second += 1_000_000_000L;
                }
                next += 50_000_000L;
                while (running && System.nanoTime() < next) LockSupport.parkNanos(1_000_000L);
                if (System.nanoTime() > next + 1_000_000_000L) next = System.nanoTime();
            }
        } finally {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), this);
            level = null;
            player = null;
            server.halt(false);
        }
    }

    /** On the server thread: what the client is told of its player, its level and the full chunks round it. */
    private void follow(IntegratedServer server, GameProfile profile) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.getUUID().equals(profile.id())) continue;
            ServerLevel at = p.level();
            ChunkPos centre = p.chunkPosition();
            int view = options.getEffectiveRenderDistance();
            List<LevelChunk> near = new ArrayList<>();
            for (int dz = -view; dz <= view; dz++) {
                for (int dx = -view; dx <= view; dx++) {
                    LevelChunk chunk = at.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                    if (chunk != null) near.add(chunk);
                }
            }
            double x = p.getX(), y = p.getY(), z = p.getZ();
            float yRot = p.getYRot(), xRot = p.getXRot();
            execute(() -> arrive(profile, at.dimension(), at.dimensionTypeRegistration(), x, y, z, yRot, xRot, near));
        }
    }

    /** On the client thread: takes in what the server told; new chunks fire the chunk load event. */
    private void arrive(GameProfile profile, ResourceKey<Level> dimension, Holder<DimensionType> type,
                        double x, double y, double z, float yRot, float xRot, List<LevelChunk> near) {
        if (level == null || level.dimension() != dimension) {
            level = new ClientLevel(dimension, type);
            player = new LocalPlayer(level, profile);
            chunks.clear();
        }
        player.snapTo(x, y, z, yRot, xRot);
        LongSet now = new LongOpenHashSet();
        for (LevelChunk chunk : near) {
            long pos = chunk.getPos().pack();
            now.add(pos);
            if (chunks.add(pos)) {
                level.getChunkSource().add(chunk);
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
            }
        }
        for (LongIterator it = chunks.iterator(); it.hasNext(); ) {
            long pos = it.nextLong();
            if (!now.contains(pos)) {
                it.remove();
                // A chunk dropped here fires no unload event, unlike the real client, which fires
                // Fabric's chunk unload event.
                level.getChunkSource().drop(pos);
            }
        }
    }

    /** Asks the client to close. */
    public void stop() {
        running = false;
    }
}
