package se.valvafen.realearth.terrain;

import java.util.ArrayList;
import java.util.List;

import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/**
 * Traces rail ways into the grid: at-grade tracks into the surface layer, and tunnelled runs into the underground
 * layer.
 */
final class RailTracks {

    static final int[] BIT = {1, 2, 4, 8};

    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /** Terrain height in meters at a Mercator sample position, or NaN when unknown. */
    interface Heights {
        double meters(double sampleX, double sampleY);
    }

    private static final int MARGIN = 3;

    /** How far outside the chunk track cells still get a sampled level. */
    private static final int LEVEL_MARGIN = 4;

    private static final int PAIR_WINDOW = 32;

    private RailTracks() {
    }

    /**
     * Trace a rail way, at grade into the surface layer or tunnelled into the underground layer, linking consecutive
     * cells and recording each cell's rail level.
     */
    static void trace(TerrainField field, ChunkTerrain t, OsmWater.Way way, int cx, int cz, double[] deck,
                      boolean tunnel, Heights heights) {
        Projection projection = field.projection();
        // Period-unwrap the walk against the chunk so a seam-crossing way lands at its real position.
        List<int[]> cells = walk(projection, way, cx * 16 + 8);
        int wx0 = cx * 16;
        int wz0 = cz * 16;
        int n = cells.size();
        int[] railLevel = new int[n];
        boolean[] axisKnown = new boolean[n];
        for (int k = 0; k < n; k++) {
            int wx = cells.get(k)[0] - wx0;
            int wz = cells.get(k)[1] - wz0;
            // Only sample levels for cells near the chunk.
            if (wx < -LEVEL_MARGIN || wx > 15 + LEVEL_MARGIN || wz < -LEVEL_MARGIN || wz > 15 + LEVEL_MARGIN) continue;
            double lat = projection.latitudeAt(cells.get(k)[1] + 0.5);
            double lon = Projection.wrapLongitude(projection.originLongitude()
                    + projection.longitudeOffsetAt(cells.get(k)[0] + 0.5, lat));
            double meters = heights.meters(Mercator.sampleX(lon), Mercator.sampleY(lat));
            if (!Double.isNaN(meters)) {
                // A cell whose height is NaN keeps level 0 with axisKnown false, and later passes
                // ignore it.
                railLevel[k] = (int) Math.round(field.toY(meters, lat));
                axisKnown[k] = true;
            }
        }
        // A curve cell sits at or above both of its neighbours.
        int[] curved = railLevel.clone();
        for (int k = 1; k + 1 < n; k++) {
            if (!axisKnown[k]) continue;
            if (!curve(cells, k)) continue;
            // An unknown neighbour counts as the cell's own level, so it never raises the curve.
            int neighbours = Math.max(axisKnown[k - 1] ? railLevel[k - 1] : railLevel[k],
                    axisKnown[k + 1] ? railLevel[k + 1] : railLevel[k]);
            curved[k] = Math.max(railLevel[k], neighbours);
        }
        // Adjacent curve cells share the higher of their levels; sweep both directions, twice.
        for (int pass = 0; pass < 2; pass++) {
        for (int k = 1; k + 2 < n; k++) {
            if (axisKnown[k] && axisKnown[k + 1] && curve(cells, k) && curve(cells, k + 1)
                    && curved[k] != curved[k + 1]) {
                int met = Math.max(curved[k], curved[k + 1]);
                curved[k + 1] = met;
                curved[k] = met;
            }
        }
        for (int k = n - 3; k >= 1; k--) {
            if (axisKnown[k] && axisKnown[k + 1] && curve(cells, k) && curve(cells, k + 1)
                    && curved[k] != curved[k + 1]) {
                int met = Math.max(curved[k], curved[k + 1]);
                curved[k + 1] = met;
                curved[k] = met;
            }
        }
        }
        // Smooth single-cell dips and bumps on straight cells.
        int[] ridden = curved.clone();
        for (int k = 1; k + 1 < n; k++) {
            if (!axisKnown[k] || !axisKnown[k - 1] || !axisKnown[k + 1]) continue;
            if (curve(cells, k)) continue;
            int l = curved[k - 1];
            int r = curved[k + 1];
            // Only a strict dip or bump is flattened, to the nearer neighbour level. For example,
            // 5,3,6 becomes 5,5,6. Curve cells are left alone so their raised level stays.
            if (l > curved[k] && r > curved[k]) ridden[k] = Math.min(l, r);
            else if (l < curved[k] && r < curved[k]) ridden[k] = Math.max(l, r);
        }
        boolean prevKept = false;
        int[] prev = null;
        // Rail levels go into the tunnel layer or the surface layer; links below use the matching
        // layer too.
        int[] layerRailY = tunnel ? t.tunnelRailY : t.railY;
        for (int k = 0; k < n; k++) {
            int[] c = cells.get(k);
            int wx = c[0] - wx0;
            int wz = c[1] - wz0;
            boolean in = wx >= -MARGIN && wx <= 15 + MARGIN && wz >= -MARGIN && wz <= 15 + MARGIN;
            // Tunnel cells skip the tile-ownership check and are always kept. Surface cells are
            // kept only in the tile the way was read from, so an overlapping way is laid once.
            boolean own = in && (tunnel || ownTile(projection, way, c[0], c[1]));
            if (own) {
                if (tunnel) {
                    // Tag bored cells (tunnel state 2) with the rail kind.
                    if (in(wx, wz) && t.tunnel[ChunkTerrain.index(wx, wz)] == ChunkTerrain.TUNNEL_BORE) t.tunnelKind[ChunkTerrain.index(wx, wz)] = Ways.RAIL;
                } else {
                    mark(t, wx, wz, way.bridge(), deck);
                }
                if (in(wx, wz) && axisKnown[k]) {
                    layerRailY[ChunkTerrain.index(wx, wz)] = ridden[k];
                }
                // Links only join two consecutive kept cells, so a skipped cell breaks the chain
                // instead of bridging it.
                if (prev != null && prevKept) {
                    link(tunnel ? t.tunnelLinks : t.railLinks, prev[0] - wx0, prev[1] - wz0, wx, wz);
                }
            }
            prev = c;
            prevKept = own;
        }
    }

    /** True when the path changes direction at cell k. */
    private static boolean curve(List<int[]> cells, int k) {
        int[] p = cells.get(k - 1);
        int[] c = cells.get(k);
        int[] nx = cells.get(k + 1);
        // True when the step into k differs from the step out of it; k must have cells on both
        // sides.
        return c[0] - p[0] != nx[0] - c[0] || c[1] - p[1] != nx[1] - c[1];
    }

    /**
     * Links a dangling tunnel end to an adjacent dangling surface track end whose level is within one block.
     */
    static void joinPortals(ChunkTerrain t) {
        for (int z = -1; z <= 16; z++) {
            for (int x = -1; x <= 16; x++) {
                int k = ChunkTerrain.index(x, z);
                // Only tunnel ends with a single link and a known level are candidates; MIN_VALUE
                // marks an unset level.
                if (Integer.bitCount(t.tunnelLinks[k]) != 1 || t.tunnelRailY[k] == Integer.MIN_VALUE) continue;
                for (int d = 0; d < 4; d++) {
                    int nx = x + DX[d];
                    int nz = z + DZ[d];
                    // Skip the side the tunnel already uses, so the portal extends the line
                    // instead of doubling back.
                    if (!in(nx, nz) || (t.tunnelLinks[k] & BIT[d]) != 0) continue;
                    int nk = ChunkTerrain.index(nx, nz);
                    if (isTrack(t, nx, nz) && Integer.bitCount(t.railLinks[nk]) == 1
                            && t.railY[nk] != Integer.MIN_VALUE && Math.abs(t.railY[nk] - t.tunnelRailY[k]) <= 1) {
                        t.tunnelLinks[k] |= (byte) BIT[d];
                        t.railLinks[nk] |= (byte) BIT[(d + 2) % 4];
                        // One join per tunnel end; the bits set here stop the end from joining
                        // again.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Joins dangling surface track ends: directly when two ends are adjacent, otherwise through one free, dry cell
     * between two ends two steps apart, which becomes track at the higher of their levels.
     */
    static void joinEnds(ChunkTerrain t) {
        for (int z = -1; z <= 16; z++) {
            for (int x = -1; x <= 16; x++) {
                if (!isEnd(t, x, z)) continue;
                boolean bridged = false;
                // Ends that touch directly.
                for (int d = 0; d < 4 && !bridged; d++) {
                    int nx = x + DX[d];
                    int nz = z + DZ[d];
                    // Skip a neighbour this end is already linked to.
                    if (isEnd(t, nx, nz) && (t.railLinks[ChunkTerrain.index(x, z)] & BIT[d]) == 0) {
                        link(t.railLinks, x, z, nx, nz);
                        bridged = true;
                    }
                }
                // Ends two steps apart: straight across one cell, or diagonally via either corner.
                for (int dz = -2; dz <= 2 && !bridged; dz++) {
                    for (int dx = -2; dx <= 2 && !bridged; dx++) {
                        int nx = x + dx;
                        int nz = z + dz;
                        if (Math.abs(dx) + Math.abs(dz) != 2 || !isEnd(t, nx, nz)) continue;
                        // A diagonal gap of (1,1) can pass through either corner cell, and the
                        // first usable one is taken. A straight gap of 2 has only the midpoint.
                        int[][] legs = Math.abs(dx) == 1
                                ? new int[][] { { x + dx, z }, { x, z + dz } }
                                : new int[][] { { x + dx / 2, z + dz / 2 } };
                        for (int[] c : legs) {
                            if (!in(c[0], c[1])) continue;
                            if (isTrack(t, c[0], c[1])) continue;
                            // Water cells (non-NaN waterMeters) never get filler track.
                            if (!Float.isNaN(t.waterMeters[ChunkTerrain.index(c[0], c[1])])) continue;
                            t.way[ChunkTerrain.index(c[0], c[1])] = Ways.RAIL;
                            // The filler cell takes the higher of the two end levels so the track
                            // does not dip.
                            t.railY[ChunkTerrain.index(c[0], c[1])] = Math.max(t.railY[ChunkTerrain.index(x, z)], t.railY[ChunkTerrain.index(nx, nz)]);
                            link(t.railLinks, x, z, c[0], c[1]);
                            link(t.railLinks, c[0], c[1], nx, nz);
                            bridged = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    private static boolean isEnd(ChunkTerrain t, int x, int z) {
        return in(x, z) && isTrack(t, x, z) && Integer.bitCount(t.railLinks[ChunkTerrain.index(x, z)]) == 1;
    }

    /**
     * The terrain arrays hold a one-cell border around the 16x16 chunk, -1..16 on each axis.
     */
    private static boolean in(int x, int z) {
        return x >= -1 && x <= 16 && z >= -1 && z <= 16;
    }

    private static boolean isTrack(ChunkTerrain t, int x, int z) {
        int cell = ChunkTerrain.index(x, z);
        return t.way[cell] == Ways.RAIL || t.deckWay[cell] == Ways.RAIL;
    }

    private static void link(byte[] links, int ax, int az, int bx, int bz) {
        int dx = bx - ax;
        int dz = bz - az;
        // Direction index matches DX/DZ and BIT: 0 north (-z), 1 east, 2 south, 3 west. The
        // opposite side is (d + 2) % 4. Any pair that is not exactly one step apart is ignored.
        int d = dz < 0 ? 0 : dx > 0 ? 1 : dz > 0 ? 2 : 3;
        if (Math.abs(dx) + Math.abs(dz) != 1) return;
        if (in(ax, az)) links[ChunkTerrain.index(ax, az)] |= (byte) BIT[d];
        if (in(bx, bz)) links[ChunkTerrain.index(bx, bz)] |= (byte) BIT[(d + 2) % 4];
    }

    private static void mark(ChunkTerrain t, int wx, int wz, boolean bridge, double[] deck) {
        if (!in(wx, wz)) return;
        int cell = ChunkTerrain.index(wx, wz);
        // Bridge track is placed only where a deck exists, and ground track only on dry cells; any
        // other combination is left unmarked.
        if (bridge && !Double.isNaN(deck[cell])) {
            t.deckWay[cell] = Ways.RAIL;
        } else if (!bridge && Float.isNaN(t.waterMeters[cell])) {
            t.way[cell] = Ways.RAIL;
        }
    }

    /** True when the block's centre falls in the tile this way came from, so a way read by several tiles is laid once. */
    private static boolean ownTile(Projection projection, OsmWater.Way way, int blockX, int blockZ) {
        double lat = projection.latitudeAt(blockZ + 0.5);
        double lon = Projection.wrapLongitude(projection.originLongitude()
                + projection.longitudeOffsetAt(blockX + 0.5, lat));
        double perTile = 512.0;
        // Tiles are 512 samples wide. X is wrapped into 16384 tiles so a block across the seam
        // still matches its tile; Y is not wrapped.
        int tx = Math.floorMod((int) Math.floor((Mercator.sampleX(lon) + 0.5) / perTile), 16384);
        int ty = (int) Math.floor((Mercator.sampleY(lat) + 0.5) / perTile);
        return tx == way.tileX() && ty == way.tileY();
    }

    /** Walk a rail way into a 4-connected path of block cells. */
    static List<int[]> walk(Projection projection, OsmWater.Way way, double nearBlockX) {
        double[] p = way.points();
        int n = p.length / 2;
        double[] bx = new double[n];
        double[] bz = new double[n];
        double period = projection.periodX();
        for (int k = 0; k < n; k++) {
            double lat = Mercator.latitudeOfSampleY(p[2 * k + 1]);
            // The 0.5 takes the centre of the sample; the sample range maps linearly onto
            // -180..180 degrees of longitude.
            double lon = Projection.wrapLongitude((p[2 * k] + 0.5) / 8.388608E06 * 360.0 - 180.0);
            bx[k] = projection.blockX(lat, lon);
            bz[k] = projection.blockZ(lat);
            // Shift by whole periods so the point lands within half a period of nearBlockX. This
            // keeps consecutive points on the same side of the wrap seam.
            if (period > 0) bx[k] += Math.rint((nearBlockX - bx[k]) / period) * period;
        }
        List<Integer> moves = new ArrayList<>();
        int cx = (int) Math.floor(bx[0]);
        int cz = (int) Math.floor(bz[0]);
        int sx = cx;
        int sz = cz;
        for (int k = 0; k + 1 < n; k++) {
            double ax = bx[k];
            double az = bz[k];
            double dx = bx[k + 1] - ax;
            double dz = bz[k + 1] - az;
            int ex = (int) Math.floor(bx[k + 1]);
            int ez = (int) Math.floor(bz[k + 1]);
            int sxDir = dx > 0 ? 1 : -1;
            int szDir = dz > 0 ? 1 : -1;
            double tdx = dx != 0 ? Math.abs(1 / dx) : Double.MAX_VALUE;
            double tdz = dz != 0 ? Math.abs(1 / dz) : Double.MAX_VALUE;
            double tmx = dx != 0 ? ((sxDir > 0 ? cx + 1 : cx) - ax) / dx : Double.MAX_VALUE;
            double tmz = dz != 0 ? ((szDir > 0 ? cz + 1 : cz) - az) / dz : Double.MAX_VALUE;
            // DDA grid walk: each step crosses whichever cell border the segment reaches first,
            // giving one 4-connected move. Ties go to the z step. The guard caps a segment at
            // 65536 moves so a bad point cannot loop forever.
            for (int guard = 0; guard < 65536 && (cx != ex || cz != ez); guard++) {
                if (tmx < tmz) {
                    tmx += tdx;
                    cx += sxDir;
                    moves.add(sxDir > 0 ? 1 : 3);
                } else {
                    tmz += tdz;
                    cz += szDir;
                    moves.add(szDir > 0 ? 2 : 0);
                }
            }
        }
        // Pull a later matching move next to an isolated one so single-cell sidesteps pair up.
        for (int m = 1; m + 1 < moves.size(); m++) {
            int cur = moves.get(m);
            if (cur == moves.get(m - 1) || cur == moves.get(m + 1)) continue;
            for (int lookAhead = m + 2; lookAhead < Math.min(moves.size(), m + PAIR_WINDOW); lookAhead++) {
                if (moves.get(lookAhead) == cur) {
                    // Moving a later move earlier keeps the same multiset of moves, so the path
                    // still ends at the same final cell; only the route between changes. The
                    // search is bounded by PAIR_WINDOW moves ahead.
                    moves.add(m + 1, moves.remove(lookAhead));
                    break;
                }
            }
        }
        List<int[]> cells = new ArrayList<>(moves.size() + 1);
        cx = sx;
        cz = sz;
        cells.add(new int[]{cx, cz});
        for (int move : moves) {
            cx += DX[move];
            cz += DZ[move];
            cells.add(new int[]{cx, cz});
        }
        return cells;
    }

}
