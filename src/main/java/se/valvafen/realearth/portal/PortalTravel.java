package se.valvafen.realearth.portal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;

/** Where stepping into the portal puts you, in either direction. */
public final class PortalTravel {
    private PortalTravel() {
    }

    /** Blocks either side to look for a return portal before building a new one. */
    private static final int SEARCH_RADIUS = 16;

    private static final Gson GSON = new Gson();

    // Entry position per entity in the dimension it left, used for the way back; persisted to storage.
    private static final Map<UUID, int[]> RETURN_POINTS = Collections.synchronizedMap(new LinkedHashMap<UUID, int[]>(64, 0.75f, true) {
        // Access-ordered and capped at 4096 entries, so the least recently read or written entity
        // is dropped first.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, int[]> eldest) {
            return size() > 4096;
        }
    });
    private static Path storage;

    /**
     * storage is set before reading, so later saves still write even if the read fails. The map is
     * cleared first so entries from a previous file do not carry over. A missing or unreadable
     * file leaves the map empty.
     */
    public static void load(Path file) {
        storage = file;
        RETURN_POINTS.clear();
        try {
            if (Files.exists(file)) {
                Map<UUID, int[]> read = GSON.fromJson(Files.readString(file),
                        new TypeToken<Map<UUID, int[]>>() {
                        }.getType());
                if (read != null) RETURN_POINTS.putAll(read);
            }
        } catch (IOException | RuntimeException e) {
            RealEarth.LOGGER.warn("Could not read portal return points from {}", file, e);
        }
    }

    private static void save() {
        if (storage == null) return;
        String json;
        // Iterating a synchronized map needs its lock. The file is written after the lock is
        // released.
        synchronized (RETURN_POINTS) {
            json = GSON.toJson(RETURN_POINTS);
        }
        try {
            // The whole map is rewritten on every trip to Earth.
            Files.writeString(storage, json);
        } catch (IOException e) {
            RealEarth.LOGGER.warn("Could not save portal return points to {}", storage, e);
        }
    }

    /**
     * Where the entity steps out, or {@code null} to cancel the teleport. {@code from} is the
     * dimension the entry is in.
     */
    public static @Nullable TeleportTransition destination(ServerLevel from, Entity entity, BlockPos entry) {
        ServerLevel earth = from.getServer().getLevel(RealEarth.EARTH);
        if (earth == null) return null; // no Earth dimension to send them to
        if (RealEarth.earthIsOverworld(from.getServer())) return null; // Earth is the overworld itself
        if (from.dimension() != RealEarth.EARTH) {
            // Going to Earth: remember where you came in.
            RETURN_POINTS.put(entity.getUUID(), new int[]{entry.getX(), entry.getY(), entry.getZ()});
            save();
            // Earth position is the entry position offset by the terrain origin.
            TerrainField field = RealEarth.terrain();
            if (field == null) return null;
            // Clamped after the origin offset, so the offset cannot push the target past the
            // border.
            int ex = clampToBorder(entry.getX() + field.startX());
            int ez = clampToBorder(entry.getZ() + field.startZ());
            // Load the terrain there first; if it cannot be had in time, tell the player and cancel.
            try {
                // Block to chunk coordinates: x 100 is chunk 6, and x -1 is chunk -1.
                field.chunkBlocking(ex >> 4, ez >> 4, 45);
            } catch (Exception e) {
                if (entity instanceof ServerPlayer player) {
                    player.sendSystemMessage(Component.literal("The elevation data for this place could not be downloaded yet. Try again in a moment."));
                }
                RealEarth.LOGGER.warn("Portal to Earth at {} postponed: {}", entry, e.toString());
                return null;
            }
            // MIN_VALUE means no height hint, so the search looks only around the surface.
            return arrive(earth, ex, ez, Integer.MIN_VALUE, entity);
        }
        // Back to the overworld: be where you were when you went in.
        ServerLevel overworld = from.getServer().overworld();
        int[] back = RETURN_POINTS.get(entity.getUUID());
        TerrainField field = RealEarth.terrain();
        // Without terrain, the Earth position is used unshifted.
        int sx = field == null ? 0 : field.startX(), sz = field == null ? 0 : field.startZ();
        // Fallback: the overworld position matching the Earth position.
        int x = back != null ? back[0] : clampToBorder(entry.getX() - sx);
        int z = back != null ? back[2] : clampToBorder(entry.getZ() - sz);
        // The stored height becomes the search hint.
        return arrive(overworld, x, z, back != null ? back[1] : Integer.MIN_VALUE, entity);
    }

    // Keeps a coordinate inside the world border.
    private static int clampToBorder(int v) {
        // Keeps coordinates within ±29,999,000.
        final int border = 29_999_000;
        return Math.max(-border, Math.min(border, v));
    }

    private static TeleportTransition arrive(ServerLevel level, int x, int z, int hintY, Entity entity) {
        // Reuse a portal near the target if there is one.
        Optional<BlockPos> existing = findPortal(level, x, z, hintY);
        Direction.Axis axis;
        BlockPos bottomLeft;
        if (existing.isPresent()) {
            BlockPos p = existing.get();
            BlockState state = level.getBlockState(p);
            axis = state.getValue(EarthPortalBlock.AXIS);
            // The search may hit any portal block, so this walks down and toward the opposite of
            // Rect.right() to reach the bottom-left one.
            Direction left = axis == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
            while (level.getBlockState(p.below()).is(RealEarth.PORTAL)) p = p.below();
            while (level.getBlockState(p.relative(left)).is(RealEarth.PORTAL)) p = p.relative(left);
            bottomLeft = p;
        } else {
            // No portal: build one where you arrive, on open ground when on Earth.
            TerrainField field = RealEarth.terrain();
            if (field != null && RealEarth.isEarth(level)) {
                int[] open = field.openGround(x, z, SEARCH_RADIUS);
                x = open[0];
                z = open[1];
            }
            int y = RealEarth.surfaceY(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Keep the portal clear of the build limits.
            y = Math.max(level.getMinY() + 8, Math.min(level.getMaxY() - 8, y));
            // New portals always stand on the X axis.
            axis = Direction.Axis.X;
            bottomLeft = PortalFrame.build(level, new BlockPos(x, y, z), axis).bottomLeft();
        }
        // Lands on the bottom row, on the line between the two columns and centred in depth. A
        // bottomLeft of (10, 64, 20) on X gives (11, 64, 20.5).
        Vec3 at = axis == Direction.Axis.X
                ? new Vec3(bottomLeft.getX() + 1, bottomLeft.getY(), bottomLeft.getZ() + 0.5)
                : new Vec3(bottomLeft.getX() + 0.5, bottomLeft.getY(), bottomLeft.getZ() + 1);
        // Play the portal sound and place a portal ticket on arrival.
        return new TeleportTransition(level, at, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }

    private static Optional<BlockPos> findPortal(ServerLevel level, int x, int z, int hintY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Square rings of growing radius, so nearer columns are searched first and the first
        // portal block found wins. That is up to 33 by 33 columns.
        for (int r = 0; r <= SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int ground = RealEarth.surfaceY(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    // The hint window is searched before the ground window. Each spans 24 blocks
                    // either way, scanned top down, so the highest portal block in a window is
                    // returned.
                    for (int centre : hintY == Integer.MIN_VALUE ? new int[]{ground} : new int[]{hintY, ground}) {
                        int top = Math.min(level.getMaxY(), centre + 24);
                        int bottom = Math.max(level.getMinY(), centre - 24);
                        for (int y = top; y >= bottom; y--) {
                            pos.set(x + dx, y, z + dz);
                            if (level.getBlockState(pos).is(RealEarth.PORTAL)) return Optional.of(pos.immutable());
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }
}
