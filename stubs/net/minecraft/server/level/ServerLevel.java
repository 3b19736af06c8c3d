// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelData;

import se.valvafen.realearth.mixin.ServerLevelAccessor;

/**
 * A dimension on the server: its chunks, entities, players and points of interest. Implements the
 * project's accessor mixin, as Mixin would at run time.
 */
public class ServerLevel extends Level implements WorldGenLevel, ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager =
            new PersistentEntitySectionManager<>(new EntityStorage());
    private final PoiManager poiManager = new PoiManager();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final long seed;
    private LevelData.RespawnData respawn;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> type,
                       ChunkGenerator generator, long seed) {
        super(dimension, type);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.respawn = new LevelData.RespawnData(new GlobalPos(dimension, BlockPos.ZERO), 0, 0);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return chunkSource.getChunk(x, z, status, create);
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawn;
    }

    public void setRespawnData(LevelData.RespawnData respawn) {
        this.respawn = respawn;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Always a fresh default here; Minecraft derives it from difficulty, day time and the
        // chunk's inhabited time.
        return new DifficultyInstance();
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public synchronized Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** Adds a new entity; a player is also listed among the level's players. */
    public synchronized boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) players.add(player);
        return true;
    }

    public boolean addFreshEntityWithPassengers(Entity entity) {
        // Passengers are not added here; Minecraft adds the whole stack.
        return addFreshEntity(entity);
    }

    /** Takes an entity out of the level, as when it leaves for another level or is discarded. */
    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
        if (entity instanceof ServerPlayer player) players.remove(player);
    }

    /** Every entity of a type that passes the test. */
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e.getType() == type && !e.isRemoved()) {
                @SuppressWarnings("unchecked")
                T t = (T) e;
                if (test.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** Every entity of a type in a box that passes the test. */
    public <T extends Entity> List<T> getEntities(EntityType<T> type, net.minecraft.world.phys.AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        // Only the entity's position is tested against the box here; Minecraft takes any entity
        // whose bounding box meets it.
        for (T e : getEntities(type, test)) if (box.contains(e.getX(), e.getY(), e.getZ())) out.add(e);
        return out;
    }

    public boolean areEntitiesLoaded(long chunk) {
        return entityManager.areEntitiesLoaded(chunk);
    }

    /** Whether entities at a position would tick: its chunk is loaded, full and wanted. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.chunkMap.isTicking(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** Keeps a chunk loaded until released. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        return chunkSource.chunkMap.setForced(ChunkPos.pack(x, z), forced);
    }

    /** Keeps the chunks round a portal's far end loaded for a while after a trip. */
    public void addPortalTicket(ChunkPos pos) {
        chunkSource.chunkMap.addPortalTicket(pos.pack());
    }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        for (ServerPlayer player : players) {
            // Prints a line for every other player in the level whatever the distance; Minecraft
            // sends the sound only to players within range.
            if (player != except) System.out.println("[sound to " + player.getGameProfile().name() + "] " + sound + " at "
                    + pos.toShortString());
        }
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state) {
        poiManager.update(pos, old, state);
    }

    /** Brings a full chunk in: its points of interest, the entities generation made and those saved with it. */
    void chunkLoaded(LevelChunk chunk, List<Entity> generated) {
        poiManager.scan(chunk);
        ChunkPos pos = chunk.getPos();
        List<Entity> arriving = new ArrayList<>(generated);
        arriving.addAll(entityManager.storage().loadEntities(pos));
        for (Entity e : arriving) addFreshEntity(e);
        entityManager.setLoaded(pos.pack(), true);
    }

    /** Saves and drops the entities of a chunk that unloads, and forgets its points of interest. */
    void chunkUnloaded(ChunkPos pos) {
        List<Entity> leaving = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (!(e instanceof Player) && new ChunkPos(e.blockPosition()).equals(pos)) leaving.add(e);
        }
        leaving.forEach(this::removeEntity);
        entityManager.storage().storeEntities(pos, leaving);
        entityManager.setLoaded(pos.pack(), false);
        poiManager.forget(pos);
    }

    /** One game tick: chunk loading and unloading, then the blocks entities stand in and their portals. */
    public void tick() {
        chunkSource.tick();
        // Only block contact and portals are handled here; Minecraft also runs each entity's own
        // tick.
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || !isPositionEntityTicking(e.blockPosition())) continue;
            BlockPos feet = e.blockPosition();
            getBlockState(feet).entityInside(this, feet, e);
            getBlockState(feet.above()).entityInside(this, feet.above(), e);
            e.handlePortal();
        }
    }

    @Override
    public PersistentEntitySectionManager<Entity> realearth$entityManager() {
        return entityManager;
    }
}
