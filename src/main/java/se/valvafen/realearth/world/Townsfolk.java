package se.valvafen.realearth.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Keeps a few villagers housed in town beds around players, and sends idle ones away again once
 * every player is far off.
 */
public final class Townsfolk
{
    /** Ticks between checks: 5 seconds. */
    private static final int EVERY = 100;
    private static final int AROUND = 3;
    /** Beds needed per villager. */
    private static final int BEDS_EACH = 40;
    /** Most villagers spawned per player per check. */
    private static final int AT_A_TIME = 3;
    /** No villager appears closer than this to any player. */
    private static final double UNSEEN = 20;
    /** A villager is retired once every player is at least this far away. */
    private static final double GONE = 112;
    /** One villager in this many arrives as a child. */
    private static final int CHILDREN = 5;
    /** Entity tag marking villagers spawned here. */
    public static final String TAG = "realearth.townsfolk";

    private Townsfolk() {}

    /** Call every server tick. */
    public static void tick(MinecraftServer server)
    {
        // Checks run once every 100 ticks, not every tick.
        if (server.getTickCount() % EVERY != 0) return;
        TerrainField field = RealEarth.terrain();
        ServerLevel earth = RealEarth.earthLevel(server);
        if (field == null || earth == null) return;

        List<ServerPlayer> players = new ArrayList<>(earth.players());
        // Spectators neither keep villagers from leaving nor stop them from spawning.
        players.removeIf(Player::isSpectator);
        // Leaving comes first, so the count below sees only who stays.
        leave(earth, players);
        int most = RealEarth.config().townsfolk;
        // A setting of zero or less stops spawning, but departures above still happen.
        if (most <= 0) return;

        for (ServerPlayer player : players)
        {
            // Up to three spawns per player; the loop stops at the first null.
            for (int i = 0; i < AT_A_TIME
                && comeHome(earth, field, player.blockPosition(), most, players) != null; i++)
            {
            }
        }
    }

    /** Spawn a villager on a bed around {@code at}, if the beds there leave room for one. */
    public static Villager comeHome(ServerLevel level, TerrainField field, BlockPos at,
        int most, List<? extends Player> players)
    {
        int reachBlocks = 56;
        List<BlockPos> beds = level.getPoiManager()
            .getInSquare(type -> type.is(PoiTypes.HOME), at, reachBlocks, PoiManager.Occupancy.ANY)
            // Only beds inside mapped buildings count.
            .map(PoiRecord::getPos).filter(bedPos -> inBuilding(field, bedPos)).toList();
        // One villager per 40 counted beds, capped by the setting: 130 beds allow 3.
        int room = Math.min(most, beds.size() / BEDS_EACH);
        if (room == 0) return null;

        // Count the villagers already in the whole area.
        double reach = 56;
        // Counts every villager in a 112-block square over the full height, tagged or not.
        AABB town = new AABB(
            at.getX() - reach, level.getMinY(), at.getZ() - reach,
            at.getX() + reach, level.getMaxY(), at.getZ() + reach);
        int there = level.getEntitiesOfClass(
            Villager.class, town).size();
        if (there >= room) return null;

        // Eight random picks, repeats allowed; a bed near a player, in a non-ticking chunk or no
        // longer a bed is skipped.
        for (int tries = 0; tries < 8; tries++)
        {
            BlockPos pos = beds.get(level.getRandom().nextInt(beds.size()));
            if (near(pos, players, UNSEEN)) continue;
            if (!level.isPositionEntityTicking(pos)) continue;
            if (!level.getBlockState(pos).is(BlockTags.BEDS)) continue;

            Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.EVENT);
            if (villager == null) return null;
            // 0.5625 is the bed's height of 9/16 block; the villager faces a random direction.
            villager.snapTo(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0);
            villager.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                EntitySpawnReason.EVENT, null);
            // Age -24000 makes a baby; one in five on average.
            if (level.getRandom().nextInt(CHILDREN) == 0) villager.setAge(-24000);
            villager.addTag(TAG);
            level.addFreshEntityWithPassengers(villager);
            return villager;
        }
        return null;
    }

    /** Discard tagged villagers that are untouched and far from every player. Returns how many went. */
    public static int leave(ServerLevel level,
        List<? extends Player> players)
    {
        int gone = 0;
        for (Villager villager : level.getEntities(EntityType.VILLAGER,
            v -> v.entityTags().contains(TAG)))
        {
            // Villagers that traded, were named, leashed, are trading or riding stay.
            if (villager.getVillagerXp() > 0 || villager.hasCustomName()
                || villager.isLeashed() || villager.isTrading()
                || villager.isPassenger()) continue;
            // Distance is horizontal only, so height differences never keep a villager.
            if (near(villager.blockPosition(), players, GONE)) continue;
            villager.discard();
            gone++;
        }
        return gone;
    }

    private static boolean inBuilding(TerrainField field, BlockPos pos)
    {
        ChunkTerrain t = field.chunkIfReady(pos.getX() >> 4, pos.getZ() >> 4);
        // Calls field.chunk for terrain not ready yet and counts the bed as outside a building on
        // this check.
        if (t == null) { field.chunk(pos.getX() >> 4, pos.getZ() >> 4); return false; }
        return t.building[ChunkTerrain.index(pos.getX() & 15, pos.getZ() & 15)] != 0;
    }

    private static boolean near(BlockPos pos,
        List<? extends Player> players, double dist)
    {
        for (var player : players)
        {
            // Measured from the block centre, in x and z only.
            double dx = player.getX() - pos.getX() - 0.5, dz = player.getZ() - pos.getZ() - 0.5;
            if (dx * dx + dz * dz < dist * dist) return true;
        }
        return false;
    }
}
