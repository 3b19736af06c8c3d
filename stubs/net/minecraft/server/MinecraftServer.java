// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members this project calls, and the host's part of running a world.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server: its levels made from a world preset in the data packs, its players, commands and
 * tick loop at 20 ticks a second. Tasks handed to it run on its thread between ticks.
 */
public abstract class MinecraftServer implements Executor {
    private final Path serverDirectory;
    private final Path worldPath;
    private final Identifier preset;
    private final long seed;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private Commands commands;
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private long dayTime;

    protected MinecraftServer(Path serverDirectory, Path worldPath, Identifier preset, long seed) {
        this.serverDirectory = serverDirectory;
        this.worldPath = worldPath;
        this.preset = preset;
        this.seed = seed;
    }

    /** The registries this server reads data into: biomes, dimension types and structures. */
    private void createRegistries() {
        // Unlike Minecraft, which reads every worldgen registry from the data packs, this stub
        // builds biomes from a fixed list by name and leaves the structure registry empty.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (ResourceKey<Biome> key : Biomes.ALL) {
            biomes.register(key, Biome.forName(key.identifier().getPath()), RegistrationInfo.BUILT_IN);
        }
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        for (String name : DataPacks.list("dimension_type")) {
            Identifier id = Identifier.parse(name);
            types.register(ResourceKey.create(Registries.DIMENSION_TYPE, id),
                    DimensionType.DIRECT_CODEC.parse(JsonOps.INSTANCE, DataPacks.read(id, "dimension_type")).getOrThrow(),
                    RegistrationInfo.BUILT_IN);
        }
        registryAccess.add(biomes).add(types).add(new MappedRegistry<Structure>(Registries.STRUCTURE))
                .add(BuiltInRegistries.BLOCK).add(BuiltInRegistries.ITEM);
    }

    /** Makes the levels of the world preset, each stem by its codec. */
    private void createLevels() {
        JsonElement json = DataPacks.read(preset, "worldgen/world_preset");
        if (json == null) throw new IllegalStateException("No world preset " + preset);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        JsonObject dimensions = json.getAsJsonObject().getAsJsonObject("dimensions");
        for (Map.Entry<String, JsonElement> e : dimensions.entrySet()) {
            LevelStem stem = LevelStem.CODEC.parse(ops, e.getValue())
                    .getOrThrow(message -> new IllegalStateException("Dimension " + e.getKey() + ": " + message));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(e.getKey()));
            levels.put(key, new ServerLevel(this, key, stem.type(), stem.generator(), seed));
        }
        setInitialSpawn(overworld(), new Climate.Sampler());
    }

    /** Where players first appear: the column the climate search finds, at its surface. */
    private static void setInitialSpawn(ServerLevel level, Climate.Sampler sampler) {
        BlockPos column = sampler.findSpawnPosition();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ());
        level.setRespawnData(new LevelData.RespawnData(new GlobalPos(level.dimension(), column.atY(y)), 0, 0));
    }

    /**
     * Runs the server on the calling thread until halted: starting, the levels, started, the tick
     * loop, then saving and stopped.
     */
    public void runServer() {
        serverThread = Thread.currentThread();
        try {
            java.nio.file.Files.createDirectories(worldPath);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Could not make the world folder " + worldPath, e);
        }
        createRegistries();
        commands = new Commands(this instanceof net.minecraft.client.server.IntegratedServer
                ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED,
                new CommandBuildContext(registryAccess));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        createLevels();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            runTasks();
            tickServer();
            tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
            next += 50_000_000L;
            while (running && System.nanoTime() < next) {
                if (!runTask()) LockSupport.parkNanos(1_000_000L);
            }
            if (System.nanoTime() > next + 1_000_000_000L) next = System.nanoTime();
        }
        // Unlike Minecraft, this stub saves nothing and fires no stopping event before stopped; it
        // only removes each player through the list.
        for (var player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    private void tickServer() {
        tickCount++;
        dayTime++;
        for (ServerLevel level : getAllLevels()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    private void runTasks() {
        for (int i = tasks.size(); i > 0 && runTask(); i--) {
        }
    }

    private boolean runTask() {
        Runnable task = tasks.poll();
        if (task == null) return false;
        try {
            task.run();
        } catch (RuntimeException e) {
            se.valvafen.realearth.RealEarth.LOGGER.error("Error executing task on the server thread", e);
        }
        return true;
    }

    @Override
    public void execute(Runnable task) {
        // This stub always queues the task, even from the server thread, unlike Minecraft, which
        // runs it at once when called there.
        tasks.add(task);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Waits on the server thread, running its other tasks meanwhile, until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!runTask()) LockSupport.parkNanos(100_000L);
        }
    }

    /** The future's result, waited for so that the server thread keeps running its tasks. */
    public <T> T waitFor(CompletableFuture<T> future) {
        if (isSameThread()) managedBlock(future::isDone);
        return future.join();
    }

    /** Ends the tick loop; the server then stops. */
    public void halt(boolean waitForShutdown) {
        // This stub ignores waitForShutdown, unlike Minecraft, which joins the server thread when
        // it is true.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public void setDayTime(long time) {
        // This stub only keeps the time in this field, and no level sees it, unlike Minecraft,
        // which sets it on every level.
        this.dayTime = time;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console as a command source: all permissions, in the overworld at its spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getRespawnData().globalPos().pos();
        return new CommandSourceStack(this, null, level, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn), 4);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }
}
