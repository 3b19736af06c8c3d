package se.valvafen.realearth.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.BuildingPlan;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.Interior;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Screenshot driver. Teleports the single-player host in the integrated server (as spectator) to framing
 * spots around the world at a height above the surface generated there, grabs a screenshot at each, and
 * quits.
 */
final class ShotTour {
    /**
     * A NaN lat and lon makes go() use blockX and blockZ instead; above is the height in blocks
     * over the surface at that point.
     */
    private record Shot(String name, double lat, double lon, double above, float yaw, float pitch,
                        /** Used when lat is NaN: block offset from the field's start point. */
                        int blockX, int blockZ,
                        /** Cave shots only: a search band below the ground, in blocks. */
                        int minDepth, int maxDepth) {
        Shot(String name, double lat, double lon, double above, float yaw, float pitch) {
            this(name, lat, lon, above, yaw, pitch, 0, 0, 0, 0);
        }

        /** A shot at a block offset from the field's start point, to frame a generated structure rather than a location. */
        static Shot atBlock(String name, int blockX, int blockZ, double above, float yaw, float pitch) {
            return new Shot(name, Double.NaN, Double.NaN, above, yaw, pitch, blockX, blockZ, 0, 0);
        }

        /** An underground shot at a block offset from the field's start point, searched within a depth band. */
        static Shot cave(String name, int blockX, int blockZ, int minDepth, int maxDepth, float yaw) {
            // Cave shots use a fixed pitch of 5. Their minDepth must be above 0, because go()
            // tells a cave shot apart by that.
            return new Shot(name, Double.NaN, Double.NaN, 0, yaw, 5, blockX, blockZ, minDepth, maxDepth);
        }
    }

    // The default set: Stockholm and a few mountain landscapes.
    private static final List<Shot> PLACES = List.of(
            new Shot("stockholm", 59.319, 18.050, 70, -120, 18),
            new Shot("kebnekaise", 67.880, 18.450, 140, -150, 12),
            new Shot("geiranger", 62.100, 7.130, 120, 90, 14),
            new Shot("mont-blanc", 45.880, 6.890, 220, 170, 10));

    // The tour: each ground shot followed by an aerial shot from nearby.
    private static final List<Shot> TOUR = List.of(
            new Shot("stockholm", 59.319, 18.050, 70, -120, 18),
            new Shot("stockholm-sky", 59.360, 18.120, 1500, 45, 40),
            new Shot("grand-canyon", 36.0617, -112.1077, 30, 180, 15),
            new Shot("grand-canyon-sky", 35.990, -112.120, 1200, 180, 35),
            new Shot("fuji", 35.420, 138.830, 150, 55, -5),
            new Shot("fuji-sky", 35.470, 138.850, 2200, 55, 15),
            new Shot("gotland", 57.640, 18.290, 40, 0, 12),
            new Shot("gotland-sky", 57.850, 18.750, 3000, 15, 35));

    // Towns and buildings, mostly in Stockholm, plus a few other cities from above.
    private static final List<Shot> TOWNS = List.of(
            new Shot("fagersjo", 59.24650, 18.06230, 25, 0, 30),
            new Shot("fagersjo-sky", 59.248, 18.064, 150, 0, 45),
            new Shot("city-street", 59.31500, 18.07200, 25, 90, 25),
            // Inside a building with at least two floors near the point.
            new Shot("inside", 59.31500, 18.07200, 0, 90, 10),
            // On a staircase, looking along the flight.
            new Shot("inside-stairs", 59.32930, 18.06860, 0, 0, -20),
            // Inside a shop.
            new Shot("inside-shop", 59.32930, 18.06860, 0, 0, 15),
            new Shot("inside-flat", 59.32930, 18.06860, 0, 0, 15),
            new Shot("inside-front", 59.32930, 18.06860, 0, 0, 5),
            new Shot("inside-tower", 59.32930, 18.06860, 0, 0, 10),
            new Shot("inside-bedroom", 59.24650, 18.06230, 0, 0, 25),
            // Landmarks.
            new Shot("stadshuset", 59.32500, 18.06250, 35, 135, 8),
            new Shot("riddarholmskyrkan", 59.32470, 18.06100, 25, -90, 12),
            // A park, looking down onto the terrain.
            new Shot("park", 59.33180, 18.07120, 14, 0, 30),
            // Inside a rail tunnel and a road tunnel.
            new Shot("inside-tunnel", 59.61410, 17.86120, 0, 0, 0),
            new Shot("inside-roadtunnel", 59.31400, 18.07000, 0, 0, 0),
            new Shot("market", 59.33460, 18.06290, 8, 0, 35),
            new Shot("marina", 59.33240, 18.08600, 10, 0, 25),
            new Shot("city-sky", 59.330, 18.070, 300, 180, 50),
            new Shot("railway", 59.34583, 18.01816, 20, 0, 45),
            new Shot("road-bridge", 59.32230, 18.02990, 25, 180, 20),
            new Shot("suburb", 59.33800, 17.94000, 60, -90, 30),
            new Shot("paris-sky", 48.861, 2.342, 250, 0, 55),
            new Shot("new-york-sky", 40.758, -73.9855, 250, 180, 50),
            new Shot("brooklyn-bridge", 40.7095, -74.0010, 30, -45, 15),
            new Shot("tokyo-station", 35.68120, 139.76710, 40, 180, 35),
            new Shot("cairo-sky", 30.0444, 31.2357, 200, 0, 45),
            new Shot("rio-sky", -22.9068, -43.1729, 200, 0, 45));

    /** Generated-structure shots, placed by block offset from the field's start point. */
    private static final List<Shot> STRUCTURES = List.of(
            Shot.atBlock("village", -760, -520, 28, -30, 38),
            Shot.atBlock("outpost", 104, 104, 30, 150, 35),
            // Caves: the most open air found within a depth band below the ground.
            Shot.cave("cave", 0, 0, 15, 60, 90),
            Shot.cave("ancient-city", 72, 232, 60, 100, 0));

    /**
     * -Drealearth.shotList picks the set (tour, towns or structures; places otherwise), and
     * -Drealearth.shotOnly keeps only the comma-separated shot names given.
     */
    private static final List<Shot> SHOTS = (switch (System.getProperty("realearth.shotList", "")) {
        case "tour" -> TOUR;
        case "towns" -> TOWNS;
        case "structures" -> STRUCTURES;
        default -> PLACES;
    }).stream().filter(s -> System.getProperty("realearth.shotOnly", "").isEmpty()
            || Arrays.asList(System.getProperty("realearth.shotOnly").split(",")).contains(s.name)).toList();
    /**
     * Ticks to wait at each spot before the screenshot. The default 600 is 30 seconds at 20 ticks
     * a second.
     */
    private static final int SETTLE_TICKS = Integer.getInteger("realearth.shotTicks", 600);

    /**
     * -1 means the tour has not started; it becomes 0 on the first move, after the initial delay.
     */
    private static int index = -1;
    private static int ticks;
    /**
     * Written on the server thread at the end of go() and read on the client tick thread, so it
     * must be volatile.
     */
    private static volatile boolean moving;

    private ShotTour() {
    }

    static void install() {
        ClientTickEvents.END_CLIENT_TICK.register(ShotTour::tick);
    }

    private static void tick(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        // Skips the tick while a move is pending, so the tick count and the index stay frozen
        // until go() has finished teleporting.
        if (mc.player == null || server == null || RealEarth.terrain() == null || moving) {
            return;
        }
        ticks++;
        // Don't pause when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        if (mc.screen != null) {
            mc.setScreen(null); // close any open screen
        }
        if (index < 0) {
            // 60 ticks is three seconds at 20 ticks a second.
            if (ticks > 60) { // let the client connect and the scene load first
                server.execute(() -> {
                    // Midday sun and no rain for every shot.
                    CommandSourceStack source = server.createCommandSourceStack();
                    server.getCommands().performPrefixedCommand(source, "time set noon");
                    server.getCommands().performPrefixedCommand(source, "weather clear 100000");
                });
                index = 0;
                // go() resets ticks to 0, so the settle countdown for the first shot starts after
                // the move.
                go(mc, server);
            }
            return;
        }
        // 200 ticks is ten seconds at 20 ticks a second; ticks / 20 turns the count into seconds
        // for the log.
        if (ticks % 200 == 0 && mc.level != null) {
            // Progress every ten seconds while the shot settles.
            RealEarth.LOGGER.info("[shots] t={}s client chunks loaded: {}", ticks / 20, mc.level.getChunkSource().getLoadedChunksCount());
        }
        if (ticks == SETTLE_TICKS) {
            // The HUD stays visible only when -Drealearth.shotHud=true is set.
            mc.options.hideGui = !Boolean.getBoolean("realearth.shotHud");
        } else if (ticks == SETTLE_TICKS + 5) {
            // A few ticks after hiding the HUD, so it is gone from the frame.
            Shot shot = SHOTS.get(index);
            Screenshot.grab(mc.gameDirectory, "realearth-" + shot.name + ".png", mc.getMainRenderTarget(), 1,
                    message -> RealEarth.LOGGER.info("[shots] {}: {}", shot.name, message.getString()));
        } else if (ticks == SETTLE_TICKS + 25) { // after the screenshot has been written
            mc.options.hideGui = false;
            index++;
            if (index >= SHOTS.size()) {
                RealEarth.LOGGER.info("[shots] done");
                // Shuts the client down after the last shot.
                mc.stop();
            } else {
                go(mc, server);
            }
        }
    }

    /** A spot one storey up in the nearest ready building around (blockX, blockZ) with at least two floors. */
    private static net.minecraft.core.BlockPos findRoom(TerrainField field, int blockX, int blockZ) {
        // Checks a growing square of chunks up to four chunks out, but each inner ring is visited
        // again on every larger pass. Chunks that are not ready are skipped, not waited for.
        for (int ring = 0; ring <= 4; ring++) {
            for (int dcx = -ring; dcx <= ring; dcx++) {
                for (int dcz = -ring; dcz <= ring; dcz++) {
                    ChunkTerrain chunk = field.chunkIfReady((blockX >> 4) + dcx, (blockZ >> 4) + dcz);
                    if (chunk == null) {
                        continue;
                    }
                    // Columns 2 to 13 only, which keeps the spot at least two blocks in from the
                    // chunk's border.
                    for (int lx = 2; lx < 14; lx++) {
                        for (int lz = 2; lz < 14; lz++) {
                            BuildingPlan plan = chunk.buildingAt(lx, lz);
                            if (plan == null || plan.floors < 2) {
                                continue;
                            }
                            int cx = (blockX >> 4) + dcx;
                            int cz = (blockZ >> 4) + dcz;
                            // At least three blocks in from the building's edge.
                            if (plan.edgeDistance(cx * 16 + lx, cz * 16 + lz) < 3) {
                                continue;
                            }
                            // Two blocks above the second floor, which is floorY plus one storey.
                            return new net.minecraft.core.BlockPos(cx * 16 + lx, plan.floorY + plan.storey + 2, cz * 16 + lz);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot for an indoor shot near (blockX, blockZ): "stairs", "shop", "bedroom", "front" (a few blocks
     * outside a shop entrance, facing it), "tower" (south of a building's tallest tower, looking north at
     * it), "tunnel" or "roadtunnel"; anything else picks a living room in a building with more than one
     * floor. Searches rings of chunks outward from the query point; the yaw that frames the spot comes
     * back in yaw[0].
     */
    static net.minecraft.core.BlockPos findInterior(ServerLevel level, TerrainField field, int blockX, int blockZ, String feature, float[] yaw) {
        // The ids of plans already checked, so a building that spans several chunks is looked at
        // only once.
        java.util.Set<Long> seen = new java.util.HashSet<>(); // neighbouring chunks share plans
        // Tower and tunnel targets can lie far away, so the search runs up to 16 rings and waits
        // for chunks; other features only look at chunks that are already ready, up to 6 rings.
        boolean farSearch = feature.equals("tower") || feature.startsWith("tunnel") || feature.equals("roadtunnel");
        for (int ring = 0; ring <= (farSearch ? 16 : 6); ring++) {
            for (int dcx = -ring; dcx <= ring; dcx++) {
                for (int dcz = -ring; dcz <= ring; dcz++) {
                    // Keeps just the chunks on the edge of this ring, so every chunk is visited
                    // once.
                    if (Math.max(Math.abs(dcx), Math.abs(dcz)) != ring) {
                        continue;
                    }
                    ChunkTerrain chunk;
                    try {
                        // Far chunks may not be generated yet: wait for them.
                        chunk = farSearch ? field.chunkBlocking((blockX >> 4) + dcx, (blockZ >> 4) + dcz, 30) : field.chunkIfReady((blockX >> 4) + dcx, (blockZ >> 4) + dcz);
                    } catch (Exception ignored) { // treat as missing: keep searching
                        chunk = null;
                    }
                    if (chunk == null) {
                        continue;
                    }
                    if (feature.equals("tunnel") || feature.equals("roadtunnel")) {
                        // A straight stretch of bored tunnel of the wanted kind (kinds 7 and 8 are rail),
                        // with more than eight blocks of ground above its floor.
                        for (int lz = 1; lz < 15; lz++) {
                            // Columns 1 to 14 only, so each neighbour looked at is inside the same
                            // chunk.
                            for (int lx = 1; lx < 15; lx++) {
                                int idx = ChunkTerrain.index(lx, lz);
                                boolean railBore = Ways.isRail(chunk.tunnelKind[idx]);
                                if (chunk.tunnel[idx] != ChunkTerrain.TUNNEL_BORE || railBore != feature.equals("tunnel")) {
                                    continue;
                                }
                                // The neighbours on both sides along the run are bore, and the
                                // cell to one side is not, so the spot sits at the edge of a
                                // straight stretch.
                                boolean alongX = chunk.tunnel[ChunkTerrain.index(lx - 1, lz)] == ChunkTerrain.TUNNEL_BORE && chunk.tunnel[ChunkTerrain.index(lx + 1, lz)] == ChunkTerrain.TUNNEL_BORE
                                        && chunk.tunnel[ChunkTerrain.index(lx, lz - 1)] != ChunkTerrain.TUNNEL_BORE;
                                boolean alongZ = chunk.tunnel[ChunkTerrain.index(lx, lz - 1)] == ChunkTerrain.TUNNEL_BORE && chunk.tunnel[ChunkTerrain.index(lx, lz + 1)] == ChunkTerrain.TUNNEL_BORE
                                        && chunk.tunnel[ChunkTerrain.index(lx - 1, lz)] != ChunkTerrain.TUNNEL_BORE;
                                int cx = (blockX >> 4) + dcx;
                                int cz = (blockZ >> 4) + dcz;
                                // Needs more than eight blocks between the tunnel floor and the
                                // solid ground above, so the shot is underground.
                                if ((alongX || alongZ) && chunk.topSolidY[idx] - chunk.tunnelY[idx] > 8) {
                                    yaw[0] = alongX ? yaw(1, 0) : yaw(0, 1);
                                    RealEarth.LOGGER.info("[shots] tunnel at {},{} floor Y {} under ground at Y {}", cx * 16 + lx, cz * 16 + lz, chunk.tunnelY[idx], chunk.topSolidY[idx]);
                                    return new net.minecraft.core.BlockPos(cx * 16 + lx, chunk.tunnelY[idx] + 2, cz * 16 + lz);
                                }
                            }
                        }
                        continue;
                    }
                    for (BuildingPlan plan : chunk.plans) {
                        if (!seen.add(plan.id)) {
                            continue;
                        }
                        if (feature.equals("tower")) {
                            java.util.Optional<BuildingPlan.Tower> picked = plan.towers.stream().max(Comparator.comparingInt(BuildingPlan.Tower::topY));
                            if (picked.isEmpty()) {
                                continue;
                            }
                            BuildingPlan.Tower tall = picked.get();
                            int fx = (int) Math.round((tall.minX() + tall.maxX()) / 2.0);
                            int fz = (int) Math.round((tall.minZ() + tall.maxZ()) / 2.0);
                            // Twelve below the tower top, but never below the roof base.
                            int height = Math.max(plan.roofBaseY(), tall.topY() - 12);
                            // The camera stands 30 blocks plus the tower's wider side to the south
                            // of its centre, which is larger Z, so the whole tower fits in view.
                            int back = 30 + (int) Math.max(tall.maxX() - tall.minX(), tall.maxZ() - tall.minZ());
                            // From south of the tower, looking back north at it.
                            yaw[0] = yaw(0, -1);
                            RealEarth.LOGGER.info("[shots] tower of {} at {},{} up to Y {} (roof {}), cap {}", plan.id, fx, fz, tall.topY(), plan.roofBaseY(), tall.capRise());
                            return new net.minecraft.core.BlockPos(fx, height, fz + back);
                        }
                        Interior interior = plan.interior();
                        if (feature.equals("front")) {
                            // dx and dz give a unit step for each facing from 0 to 3. The room one
                            // step against the facing is the landing inside the door.
                            int[] dx = {0, 1, 0, -1};
                            int[] dz = {-1, 0, 1, 0};
                            for (Interior.Door door : interior.doors) {
                                Interior.Room landing = door.entrance() ? interior.roomAt(door.x() - dx[door.facing()], door.z() - dz[door.facing()], 0) : null;
                                if (landing == null || landing.name == null || landing.kind != Interior.Kind.SHOP) {
                                    continue;
                                }
                                // Face the door from outside, backing away from it while there is headroom.
                                yaw[0] = yaw(-dx[door.facing()], -dz[door.facing()]);
                                int out = 1;
                                // Backs away until either the floor block or the one above it has
                                // a collision shape; out ends at the last block that was clear,
                                // and never passes 5.
                                for (; out < 6; out++) {
                                    net.minecraft.core.BlockPos floor = new net.minecraft.core.BlockPos(door.x() + dx[door.facing()] * (out + 1), plan.floorY + 1, door.z() + dz[door.facing()] * (out + 1));
                                    if (!level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
                                            || !level.getBlockState(floor.above()).getCollisionShape(level, floor.above()).isEmpty()) {
                                        break;
                                    }
                                }
                                if (out < 3) {
                                    continue; // too little room outside: try another door
                                }
                                RealEarth.LOGGER.info("[shots] front of {} at {},{} facing {}, from {} blocks out, yaw {}", landing.name, door.x(), door.z(), door.facing(), out, yaw[0]);
                                return new net.minecraft.core.BlockPos(door.x() + dx[door.facing()] * out, plan.floorY + 1, door.z() + dz[door.facing()] * out);
                            }
                            continue;
                        }
                        if (feature.equals("stairs") && !interior.stairs.isEmpty()) {
                            Interior.Stairs stairs = interior.stairs.get(0);
                            // Two blocks along the flight from its origin.
                            int x = stairs.ox() + stairs.rdx() * 0 + stairs.sdx() * 2;
                            int z = stairs.oz() + stairs.rdz() * 0 + stairs.sdz() * 2;
                            yaw[0] = yaw(stairs.rdx() - stairs.sdx(), stairs.rdz() - stairs.sdz());
                            return new net.minecraft.core.BlockPos(x, plan.floorY + 1, z);
                        }
                        for (Interior.Room room : interior.rooms) {
                            boolean wanted = feature.equals("shop") ? room.kind == Interior.Kind.SHOP
                                    : feature.equals("bedroom") ? room.kind == Interior.Kind.BED
                                    : room.kind == Interior.Kind.LIVING && plan.floors > 1;
                            // Bedrooms need at least 6 cells; other rooms need at least 12.
                            if (!wanted || room.size() < (feature.equals("bedroom") ? 6 : 12)) {
                                continue;
                            }
                            List<int[]> cells = interior.cellsOf(room);
                            double ccx = 0;
                            double ccz = 0;
                            for (int[] cell : cells) {
                                ccx += cell[0];
                                ccz += cell[1];
                            }
                            // The average of the room's cells; the camera stands in the cell
                            // farthest from this point and looks towards it.
                            ccx /= cells.size();
                            ccz /= cells.size();
                            int[] corner = cells.get(0); // the cell farthest from the centre
                            for (int[] cell : cells) {
                                if (Math.hypot(cell[0] - ccx, cell[1] - ccz) > Math.hypot(corner[0] - ccx, corner[1] - ccz)) {
                                    corner = cell;
                                }
                            }
                            // Upper floor, except for shops and bedrooms in single-floor buildings.
                            int floor = feature.equals("shop") || (feature.equals("bedroom") && plan.floors == 1) ? 0 : 1;
                            if (feature.equals("bedroom")) { // stand as far from the bed as possible, facing it
                                int[] bed = null;
                                for (int[] cell : cells) {
                                    Interior.Placed placed = interior.placedAt(cell[0], cell[1], floor);
                                    // When a room has more than one bed cell, the last one found
                                    // is used.
                                    if (placed != null && placed.item() == Interior.Item.BED) {
                                        bed = cell;
                                    }
                                }
                                if (bed == null) {
                                    continue; // no bed here: try another room
                                }
                                ccx = bed[0];
                                ccz = bed[1];
                                corner = cells.get(0);
                                for (int[] cell : cells) {
                                    if (Math.hypot(cell[0] - ccx, cell[1] - ccz) > Math.hypot(corner[0] - ccx, corner[1] - ccz)) {
                                        corner = cell;
                                    }
                                }
                            }
                            // The yaw points from the chosen corner back at the centre, or at the
                            // bed for a bedroom.
                            yaw[0] = yaw(ccx - corner[0], ccz - corner[1]);
                            return new net.minecraft.core.BlockPos(corner[0], plan.floorY + floor * plan.storey + 1, corner[1]);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The yaw Minecraft wants for a horizontal look direction (south is 0, west is +90). */
    private static float yaw(double dx, double dz) {
        // With atan2(-dx, dz), the direction (0, 1) toward +Z gives 0, (-1, 0) toward -X gives 90,
        // and (0, -1) gives 180.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * The air block within the depth band below the ground, up to 40 blocks from (blockX, blockZ), with the
     * most air around it; the top of the band at the point itself when no air is found.
     */
    private static net.minecraft.core.BlockPos findOpenSpace(ServerLevel level, int blockX, int blockZ, int minDepth, int maxDepth) {
        // The fallback spot, returned when no air block is found anywhere in the band.
        net.minecraft.core.BlockPos best = new net.minecraft.core.BlockPos(blockX, RealEarth.surfaceY(level, net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, blockX, blockZ) - minDepth, blockZ);
        int bestOpen = -1;
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Samples every fourth column, 21 by 21 columns in all, which keeps the number of block
        // reads down.
        for (int dx = -40; dx <= 40; dx += 4) {
            for (int dz = -40; dz <= 40; dz += 4) {
                int ground = RealEarth.surfaceY(level, net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, blockX + dx, blockZ + dz);
                // Steps down two blocks at a time from minDepth to maxDepth below the local ground
                // at each column.
                for (int y = ground - minDepth; y >= ground - maxDepth; y -= 2) {
                    if (!level.getBlockState(pos.set(blockX + dx, y, blockZ + dz)).isAir()) {
                        continue; // not a spot to stand in
                    }
                    int open = 0;
                    // Counts air over a 5 by 3 by 5 grid spaced two blocks apart, 75 samples at
                    // most. Only a strictly larger count replaces the best, so ties keep the first
                    // spot found.
                    for (int ox = -4; ox <= 4; ox += 2) {
                        for (int oy = -2; oy <= 2; oy += 2) {
                            for (int oz = -4; oz <= 4; oz += 2) {
                                if (level.getBlockState(pos.set(blockX + dx + ox, y + oy, blockZ + dz + oz)).isAir()) {
                                    open++;
                                }
                            }
                        }
                    }
                    if (open > bestOpen) {
                        bestOpen = open;
                        best = new net.minecraft.core.BlockPos(blockX + dx, y, blockZ + dz);
                    }
                }
            }
        }
        return best;
    }

    private static void go(Minecraft mc, IntegratedServer server) {
        Shot shot = SHOTS.get(index);
        TerrainField field = RealEarth.terrain();
        // A NaN latitude marks a block-offset shot: the position is the field's start plus the
        // offset, and the projection is not used. Otherwise the projected coordinate is floored,
        // so -0.5 gives block -1 and not 0.
        int blockX = Double.isNaN(shot.lat) ? field.startX() + shot.blockX : (int) Math.floor(field.projection().blockX(shot.lat, shot.lon));
        int blockZ = Double.isNaN(shot.lat) ? field.startZ() + shot.blockZ : (int) Math.floor(field.projection().blockZ(shot.lat));
        // Set before any chunk is requested, so tick() stops counting while the terrain generates;
        // it is cleared only on the server thread after the teleport, so the settle time counts
        // from arrival.
        moving = true;
        // Restarts the settle clock for this shot; tick() hides the HUD at SETTLE_TICKS and grabs
        // five ticks later.
        ticks = 0;
        List<CompletableFuture<?>> pending = new ArrayList<>();
        // Indoor searches look up to six chunk rings out with chunkIfReady, so they need a 13 by
        // 13 block of chunks ready, and the plain inside shot's room search four rings, a 9 by 9
        // block; other shots need a 5 by 5 block.
        int around = shot.name.startsWith("inside-") ? 6 : shot.name.equals("inside") ? 4 : 2;
        for (int dcz = -around; dcz <= around; dcz++) {
            for (int dcx = -around; dcx <= around; dcx++) {
                // Generate the terrain around the spot before teleporting there.
                pending.add(field.chunk((blockX >> 4) + dcx, (blockZ >> 4) + dcz));
            }
        }
        // Runs on completion even when a chunk future failed; the failure is not looked at, so the
        // player is still moved and the tour goes on. The body is handed to the server thread
        // because the futures may complete on a generator thread.
        CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new)).whenComplete((unused, failure) -> server.execute(() -> {
            ServerLevel level = RealEarth.earthLevel(server);
            // Assumes the host is the first listed player, which holds for the single-player
            // integrated server this tool drives.
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            int surface = RealEarth.surfaceY(level, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            // Keep it noon for every shot.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set noon");
            // Spectators fly and pass through terrain.
            player.setGameMode(GameType.SPECTATOR);
            // Capped four blocks under the level's top, so a tall aerial shot such as 3000 above
            // the ground stays inside the world.
            net.minecraft.core.BlockPos spot = new net.minecraft.core.BlockPos(blockX, (int) Math.min(surface + shot.above, level.getMaxY() - 4), blockZ);
            float yaw = shot.yaw;
            if (shot.name.startsWith("inside-")) {
                float[] facing = new float[1];
                net.minecraft.core.BlockPos found = findInterior(level, field, blockX, blockZ, shot.name.substring("inside-".length()), facing);
                if (found != null) {
                    spot = found;
                    yaw = facing[0];
                }
                // Not found: keep the spot at the surface.
            } else if (shot.name.startsWith("inside")) {
                net.minecraft.core.BlockPos room = findRoom(field, blockX, blockZ);
                if (room != null) {
                    spot = room;
                }
            } else if (shot.minDepth > 0) {
                // Cave shots: find an open spot in the depth band, with night vision to see it.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 20 * 600, 0, false, false));
                spot = findOpenSpace(level, blockX, blockZ, shot.minDepth, shot.maxDepth);
            }
            player.teleportTo(level, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, java.util.Set.of(), yaw, shot.pitch, true);
            // The ground height is turned back into metres at this latitude; it is only logged.
            RealEarth.LOGGER.info("[shots] {} at X {} Z {}, ground Y {} ({} m)", shot.name, blockX, blockZ, surface, Math.round(field.toElevation(surface, field.projection().latitudeAt(blockZ))));
            moving = false;
        }));
    }
}
