package se.valvafen.realearth.terrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.valvafen.realearth.Perf;
import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.osm.OsmDetail;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/**
 * What a building turns into from what OpenStreetMap says it is. The outline comes from
 * {@link se.valvafen.realearth.osm.OsmWater}; this decides the rest:
 * <ul>
 *   <li><b>use</b> &mdash; from the POIs inside it, else from the land use it stands on;</li>
 *   <li><b>ground</b> &mdash; the median surface height under its outline;</li>
 *   <li><b>look</b> &mdash; from the climate it stands in;</li>
 *   <li><b>doors</b> &mdash; one on the face nearest a street, and one on every other long
 *       enough face.</li>
 * </ul>
 * All of it is frozen into a {@link BuildingPlan} the first time a building is planned, so
 * coming back to it gives the same building.
 *
 * <p>Nothing is marked over a through way, and a column already taken by one building is not
 * taken by another.
 */
final class Buildings {
    /** Most corners of the outline sampled to find the ground height. */
    private static final int HEIGHT_POINTS = 16;
    /** Anything smaller does not get walls. */
    private static final double MIN_AREA = 12;
    /** How far to a street for the door to face it, in meters. */
    private static final double DOOR_REACH_METERS = 40.0;
    /** The frozen buildings, by building id; the least recently used are dropped past 8192. */
    private static final Map<Long, BuildingPlan> PLANS = Collections.synchronizedMap(new LinkedHashMap<Long, BuildingPlan>(1024, 0.75f, true) {
        // With access order on, every get moves its entry to the young end, so this drops the
        // least recently read plan, not the oldest one. Because a get reorders the map, reads also
        // need the synchronized wrapper.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, BuildingPlan> eldest) {
            return size() > 8192;
        }
    });

    /** Drop the remembered buildings. */
    static void clearCache() {
        PLANS.clear();
    }

    private Buildings() {
    }

    /** A footprint, the tile it is from, its outline in blocks, and the tile's ways, POIs, land
     *  use and building parts around it.
     */
    record Candidate(OsmWater.Building building, int tileX, int tileY, List<double[]> blockRings, List<OsmWater.Way> ways,
                     List<OsmWater.Poi> pois, List<OsmWater.Land> landuse, List<OsmWater.Part> parts) {

        /** Whether a plan for this footprint is already cached. */
        boolean planned() {
            // containsKey does not count as an access, so this check does not refresh the entry's
            // age.
            return PLANS.containsKey(BuildingPlan.idOf(tileX, tileY, building));
        }
    }

    /**
     * The footprints the water tiles already carry near the chunk being built.
     */
    static List<Candidate> near(TerrainField field,
                                List<int[]> tiles, List<OsmWater.Shapes> shapes,
                                int chunkX, int chunkZ,
                                long minSX, long minSY, long maxSX, long maxSY) {
        List<Candidate> out = new ArrayList<>();
        int baseX = chunkX * 16;
        int baseZ = chunkZ * 16;
        for (int t = 0; t < tiles.size(); t++) {
            OsmWater.Shapes s = shapes.get(t);
            for (OsmWater.Building b : s.buildings()) {
                // A cheap test in map samples, with a margin of 2, before the rings are projected.
                if (b.maxX() < minSX - 2 || b.minX() > maxSX + 2
                        || b.maxY() < minSY - 2 || b.minY() > maxSY + 2) {
                    continue;
                }
                // The id comes from the tile and the footprint, so the same building seen from a
                // neighbouring chunk finds the same plan.
                BuildingPlan known = PLANS.get(BuildingPlan.idOf(tiles.get(t)[0], tiles.get(t)[1], b));
                if (known != null) {
                    // A remembered one is only wanted while it could mark blocks here, and its
                    // rings are already in blocks.
                    if (known.maxX >= baseX - 1 && known.minX <= baseX + 17
                            && known.maxZ >= baseZ - 1 && known.minZ <= baseZ + 17) {
                        out.add(new Candidate(b, tiles.get(t)[0], tiles.get(t)[1], known.rings,
                                s.ways(), s.pois(), s.landuse(), s.parts()));
                    }
                    continue;
                }
                List<double[]> rings = new ArrayList<>(b.rings().size());
                double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
                for (double[] ring : b.rings()) {
                    double[] r = new double[ring.length];
                    for (int i = 0; i < ring.length; i += 2) {
                        // Projected near the chunk's middle column, so rings near a longitude seam
                        // come out on the chunk's side.
                        double[] p = toBlock(field.projection(), ring[i], ring[i + 1], baseX + 8);
                        r[i] = p[0];
                        r[i + 1] = p[1];
                        x0 = Math.min(x0, p[0]);
                        x1 = Math.max(x1, p[0]);
                        z0 = Math.min(z0, p[1]);
                        z1 = Math.max(z1, p[1]);
                    }
                    rings.add(r);
                }
                if (x1 < baseX - 1 || x0 > baseX + 17
                        || z1 < baseZ - 1 || z0 > baseZ + 17) {
                    continue;
                }
                out.add(new Candidate(b, tiles.get(t)[0], tiles.get(t)[1], rings,
                        s.ways(), s.pois(), s.landuse(), s.parts()));
            }
        }
        return out;
    }

    /** The detail for a tile, or nothing. */
    private static List<OsmDetail.Shape> shapes(Map<Long, OsmDetail.Tile> details, Candidate c) {
        // Tile x goes in the high 32 bits and tile y in the low 32 bits, matching how the details
        // map is keyed.
        OsmDetail.Tile tile = details.get(((long) c.tileX() << 32) | c.tileY());
        return tile == null ? List.of() : tile.shapes();
    }

    /** Everything fetched about one footprint. */
    static BuildingPlan.Detail detail(Map<Long, OsmDetail.Tile> details, Candidate c) {
        OsmWater.Building outline = c.building();
        OsmDetail.Shape s = match(shapes(details, c), outline.rings(),
                outline.minX(), outline.minY(), outline.maxX(), outline.maxY());
        return s == null ? BuildingPlan.Detail.NONE : detail(s);
    }

    /** The detail part of it. */
    private static BuildingPlan.Detail detail(OsmDetail.Shape s) {
        return new BuildingPlan.Detail(s.roof(), s.roofMeters(), s.roofColour(), s.colour());
    }

    /** Share of the union two outlines must have in common to count as the same building. */
    private static final double SAME = 0.6;
    /** Share of a part's blocks that must lie over the body for the part to be raised on it. */
    private static final double ON_TOP = 0.8;
    /** Smallest area, in blocks, that is more than a house. */
    private static final double HOUSE_AREA = 160.0;
    /** Smallest area, in blocks, that a hall-sized trade fills. */
    private static final double HALL_AREA = 250.0;

    /** The fetched shape that is really the same building as this one &mdash; by how much of the
     *  pair of them, sampled on a grid over both boxes, sits on the same ground.
     */
    static OsmDetail.Shape match(List<OsmDetail.Shape> shapes, List<double[]> rings,
                                 double minX, double minY, double maxX, double maxY) {
        OsmDetail.Shape best = null;
        // Starting at SAME means a shape must share more than 0.6 of the union to be chosen at
        // all; with none that does, the result is null. For example, 100 cells in both out of 150
        // in either gives 0.67, which is a match.
        double bestShare = SAME;
        for (OsmDetail.Shape s : shapes) {
            if (s.maxX() < minX || s.minX() > maxX || s.maxY() < minY || s.minY() > maxY) {
                continue;
            }
            double x0 = Math.min(minX, s.minX());
            double y0 = Math.min(minY, s.minY());
            double x1 = Math.max(maxX, s.maxX());
            double y1 = Math.max(maxY, s.maxY());
            int both = 0;
            int either = 0;
            int grid = 16;
            for (int j = 0; j < grid; j++) {
                for (int i = 0; i < grid; i++) {
                    // 16 by 16 cell centres over the union of both boxes, so 256 samples in all.
                    double x = x0 + (i + 0.5) * (x1 - x0) / grid;
                    double y = y0 + (j + 0.5) * (y1 - y0) / grid;
                    boolean a = BuildingPlan.contains(rings, x, y);
                    boolean b = BuildingPlan.contains(s.rings(), x, y);
                    if (a && b) {
                        both++;
                    }
                    if (a || b) {
                        either++;
                    }
                }
            }
            double share = either == 0 ? 0 : (double) both / either;
            if (share > bestShare) {
                bestShare = share;
                best = s;
            }
        }
        return best;
    }

    /**
     * The building parts raised on this footprint: starting at least halfway up it, taller than
     * it, and mostly standing over it.
     */
    static List<BuildingPlan.Raised> raised(TerrainField field, Candidate c, Map<Long, OsmDetail.Tile> details) {
        List<OsmDetail.Shape> shapes = shapes(details, c);
        OsmWater.Building b = c.building();
        // Six meters when the footprint gives no height.
        double height = Double.isNaN(b.heightMeters()) ? 6.0 : b.heightMeters();
        List<BuildingPlan.Raised> out = new ArrayList<>();
        for (OsmWater.Part part : c.parts()) {
            if (part.maxX() < b.minX() || part.minX() > b.maxX()
                    || part.maxY() < b.minY() || part.minY() > b.maxY()) {
                continue;
            }
            // A part starting low sits inside the body; one no taller than it is hidden by it.
            if (part.minMeters() < height * 0.5 || part.heightMeters() <= height) {
                continue;
            }
            // Projected near the body's own rings, so both are in the same block coordinates.
            double nearX = c.blockRings().get(0)[0];
            List<double[]> rings = new ArrayList<>();
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (double[] ring : part.rings()) {
                double[] r = new double[ring.length];
                for (int i = 0; i < ring.length; i += 2) {
                    double[] p = toBlock(field.projection(), ring[i], ring[i + 1], nearX);
                    r[i] = p[0];
                    r[i + 1] = p[1];
                    x0 = Math.min(x0, p[0]);
                    x1 = Math.max(x1, p[0]);
                    z0 = Math.min(z0, p[1]);
                    z1 = Math.max(z1, p[1]);
                }
                rings.add(r);
            }
            // The part's blocks, and how many of them sit over the body.
            int inside = 0;
            int over = 0;
            // Floor and ceil make the scan inclusive, so every block the part's box touches is
            // tested at its centre.
            for (int x = (int) Math.floor(x0); x <= (int) Math.ceil(x1); x++) {
                for (int z = (int) Math.floor(z0); z <= (int) Math.ceil(z1); z++) {
                    if (BuildingPlan.contains(rings, x + 0.5, z + 0.5)) {
                        inside++;
                        if (BuildingPlan.contains(c.blockRings(), x + 0.5, z + 0.5)) {
                            over++;
                        }
                    }
                }
            }
            // For 10 part blocks, at least 8 must lie over the body: 8 < 8.0 is false, so 8 is
            // kept, while 7 is dropped.
            if (inside == 0 || over < inside * ON_TOP) {
                continue;
            }
            // The fetched shape matching this part, if any, supplies its roof and colours.
            OsmDetail.Shape s = match(shapes, part.rings(), part.minX(), part.minY(), part.maxX(), part.maxY());
            out.add(new BuildingPlan.Raised(rings, part.minMeters(), part.heightMeters(),
                    s == null ? BuildingPlan.Detail.NONE : detail(s)));
        }
        return out;
    }

    /** Whether column k carries a way of kind 8, or a tunnel less than seven blocks under the
     *  surface, which a building must not cover.
     */
    private static boolean throughWay(ChunkTerrain t, int k) {
        // Such columns keep their way, and plan() leaves them unmarked.
        return t.way[k] == Ways.RAIL
                || (t.tunnel[k] == ChunkTerrain.TUNNEL_BORE && t.topSolidY[k] - t.tunnelY[k] < 7);
    }

    /**
     * Where to measure how high a footprint stands: every step-th corner of its outer ring, and
     * its centroid last.
     */
    static List<double[]> heightPoints(Candidate c) {
        double[] ring = c.building().rings().get(0);
        int n = ring.length / 2;
        // Every step-th corner is taken, so the count can go past HEIGHT_POINTS. With n = 40, step
        // = 2 and 20 corners are used; with n = 31, step = 1 and all 31 are used.
        int step = Math.max(1, n / HEIGHT_POINTS);
        List<double[]> out = new ArrayList<>();
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < n; i++) {
            cx += ring[i * 2];
            cy += ring[i * 2 + 1];
            if (i % step == 0) {
                out.add(new double[]{ring[i * 2], ring[i * 2 + 1]});
            }
        }
        // The centroid is the plain mean of the vertices, not the area centroid.
        out.add(new double[]{cx / n, cy / n});
        return out;
    }

    /**
     * The block position of a map sample, resolved near block x {@code nearX}.
     */
    static double[] toBlock(Projection projection, double sx, double sy, double nearX) {
        return projection.blockOfSample(sx, sy, nearX);
    }

    /**
     * Convert the footprints near a chunk into stored plans &mdash; uses and roofs &mdash; and lay
     * their footprints into the terrain so that the scaffold stamps walls and a roof.
     */
    static void plan(TerrainField field, ChunkTerrain t, List<Candidate> candidates,
                     Map<Long, ProcessedTile> tiles, Map<Long, OsmDetail.Tile> details,
                     double[] sx, double[] sy, boolean[] onGlobe,
                     int chunkX, int chunkZ, double storeyMeters, int maxFloors) {
        List<BuildingPlan> plans = new ArrayList<>();
        List<Candidate> planned = new ArrayList<>();
        Koppen koppen = Koppen.get();
        long planning = Perf.start();
        for (Candidate c : candidates) {
            long cachedId = BuildingPlan.idOf(c.tileX(), c.tileY(), c.building());
            // A cached plan is reused as it stands, even for a degraded chunk, so a building looks
            // the same whenever it is visited again.
            BuildingPlan cached = PLANS.get(cachedId);
            if (cached != null) {
                plans.add(cached);
                planned.add(c);
                continue;
            }
            double area = BuildingPlan.area(c.blockRings());
            // Too small to wall.
            if (area < MIN_AREA) {
                continue;
            }
            List<double[]> points = heightPoints(c);
            double[] heights = new double[points.size()];
            int count = 0;
            for (double[] p : points) {
                double h = TerrainField.splineHeight(tiles, p[0], p[1]);
                if (!Double.isNaN(h)) {
                    heights[count++] = h;
                }
            }
            if (count == 0) {
                continue;
            }
            java.util.Arrays.sort(heights, 0, count);
            // The median, taking the upper middle value when the count is even: with 4 heights it
            // picks heights[2]. Corners that fall off the loaded tiles give NaN and were left out
            // above.
            double floor = heights[count / 2];
            // A footprint whose median ground is below 0.2 gets no plan.
            if (floor < 0.2) {
                continue;
            }
            // heightPoints puts the centroid last, and classify, the climate lookup and landAt all
            // use it.
            double[] centre = points.get(points.size() - 1);
            double lat = Mercator.latitudeOfSampleY(centre[1]);
            // Sample x, taken at its centre, is mapped linearly onto -180..180 degrees and then
            // wrapped.
            double lon = Projection.wrapLongitude((centre[0] + 0.5) / 8388608.0 * 360.0 - 180.0);
            int climate = koppen == null ? 0 : koppen.classAt(lat, lon);
            long id = BuildingPlan.idOf(c.tileX(), c.tileY(), c.building());
            Use use = classify(field, c, centre, area);
            BuildingPlan plan = BuildingPlan.of(id, c.blockRings(), floor, lat,
                    c.building().heightMeters(), c.building().colour(),
                    detail(details, c),
                    raised(field, c, details),
                    area, field, style(climate), doors(c, lat), storeyMeters, maxFloors,
                    use.use(), use.hall(), use.shops(), c.tileX(), c.tileY());
            // A plan made for a degraded chunk is used but not remembered.
            if (!t.degraded) {
                PLANS.put(id, plan);
            }
            plans.add(plan);
            planned.add(c);
        }
        Perf.stop("terrain.buildings.plan", planning);
        if (plans.isEmpty()) {
            return;
        }
        long marking = Perf.start();
        // Lay each plan's footprint into building[] over the chunk and a one-block skirt, so the
        // scaffold walls it. A column goes to the first plan that reaches it.
        int n = ChunkTerrain.SPAN;
        int baseX = chunkX * 16;
        int baseZ = chunkZ * 16;
        double perTile = 512.0;
        // Which tile each column belongs to: a footprint only marks columns of its own tile.
        int[] tileX = new int[n * n];
        int[] tileY = new int[n * n];
        for (int k = 0; k < tileX.length; k++) {
            // The 512-sample tile is taken at the sample's centre. Tile x wraps around at 16384;
            // tile y does not wrap.
            tileX[k] = Math.floorMod((int) Math.floor((sx[k] + 0.5) / perTile), 16384);
            tileY[k] = (int) Math.floor((sy[k] + 0.5) / perTile);
        }
        // The crossings of a row with the rings being filled, reused across rows and plans.
        double[] cross = new double[64];
        for (int p = 0; p < plans.size(); p++) {
            BuildingPlan plan = plans.get(p);
            Candidate c = planned.get(p);
            // Rows are indexed from the skirt, so j = z - baseZ + 1. A row counts when its centre
            // z + 0.5 can lie inside the plan's z range. For minZ = 100.2 and baseZ = 96, j0 =
            // floor(99.7) - 96 + 1 = 4, which is z = 99. That row's centre, 99.5, finds no
            // crossings, so starting one row early is harmless.
            int j0 = Math.max(0, (int) Math.floor(plan.minZ - 0.5) - baseZ + 1);
            int j1 = Math.min(n - 1, (int) Math.ceil(plan.maxZ - 0.5) - baseZ + 1);
            for (int j = j0; j <= j1; j++) {
                double z = baseZ + j - 1 + 0.5;
                int count = 0;
                for (double[] r : plan.rings) {
                    int m = r.length / 2;
                    for (int e = 0, f = m - 1; e < m; f = e++) {
                        double za = r[e * 2 + 1];
                        double zb = r[f * 2 + 1];
                        // The half-open test counts a vertex that lies exactly on the row only
                        // once. It is true only when za != zb, so the division below never divides
                        // by zero.
                        if (za > z != zb > z) {
                            if (count == cross.length) {
                                cross = java.util.Arrays.copyOf(cross, count * 2);
                            }
                            cross[count++] = r[e * 2] + (z - za) / (zb - za) * (r[f * 2] - r[e * 2]);
                        }
                    }
                }
                java.util.Arrays.sort(cross, 0, count);
                // Crossings from every ring are merged and sorted, then filled in pairs. Spans
                // inside an inner ring therefore fall between pairs and stay empty.
                for (int q = 0; q + 1 < count; q += 2) {
                    // i = 0 and i = n - 1 are the skirt columns (x = baseX - 1 and baseX + 16).
                    int i0 = Math.max(0, (int) Math.ceil(cross[q] - 0.5) - baseX + 1);
                    int i1 = Math.min(n - 1, (int) Math.ceil(cross[q + 1] - 0.5) - 1 - baseX + 1);
                    for (int i = i0; i <= i1; i++) {
                        int k = j * n + i;
                        if (!onGlobe[k] || t.building[k] != 0
                                || tileX[k] != c.tileX() || tileY[k] != c.tileY()) {
                            continue;
                        }
                        // A through way stays open.
                        if (throughWay(t, k)) {
                            continue;
                        }
                        // The plan's index in plans, plus one, because 0 means the column has no
                        // building. Since building[k] must be 0 to get here, earlier plans keep
                        // their columns.
                        t.building[k] = (short) (p + 1);
                        // The way mark is dropped because the building now covers the column.
                        t.way[k] = 0;
                        // A tower on this column carries the roof up to its top.
                        BuildingPlan.Tower tower = plan.towerAt(baseX + i - 1, baseZ + j - 1);
                        t.roofY[k] = tower != null ? Math.max(tower.topY(), plan.roofBaseY() + plan.roofRise)
                                : plan.roofBaseY() + plan.roofRise;
                    }
                }
            }
        }
        t.plans = plans;
        Perf.stop("terrain.buildings.mark", marking);
    }

    record Use(BuildingPlan.Use use, BuildingPlan.Trade hall, List<BuildingPlan.Shop> shops) {
    }

    static Use classify(TerrainField field, Candidate c, double[] centre, double area) {
        OsmWater.Building b = c.building();
        List<BuildingPlan.Shop> shops = new ArrayList<>();
        BuildingPlan.Trade hall = null;
        String hallName = null;
        double[] ring = c.blockRings().get(0);
        // The midpoint of the first and last vertex of the outer ring serves as the reference x
        // for projecting shop positions.
        double nearX = (ring[0] + ring[ring.length - 2]) / 2.0;
        for (OsmWater.Poi poi : c.pois()) {
            if (poi.x() < b.minX() || poi.x() > b.maxX() || poi.y() < b.minY() || poi.y() > b.maxY()) {
                continue;
            }
            // Like the other containment tests here, the point is taken as the centre of its
            // sample.
            if (!BuildingPlan.contains(b.rings(), poi.x() + 0.5, poi.y() + 0.5)) {
                continue;
            }
            BuildingPlan.Trade trade = trade(poi.cls(), poi.subclass());
            if (trade == null) {
                continue;
            }
            // This relies on enum order: any trade declared at or after LIBRARY fills the building
            // only when the area reaches HALL_AREA. A church always fills it.
            boolean fills = trade == BuildingPlan.Trade.CHURCH
                    || (trade.ordinal() >= BuildingPlan.Trade.LIBRARY.ordinal() && area >= HALL_AREA);
            if (fills) {
                // Only the first hall-sized trade decides the hall.
                if (hall == null) {
                    hall = trade;
                    hallName = poi.name();
                }
                continue;
            }
            BuildingPlan.Trade unit = switch (trade) {
                case LIBRARY -> BuildingPlan.Trade.BOOKS;
                case MARKET -> BuildingPlan.Trade.GROCERY;
                // A school too small to fill the building is furnished as an office.
                case SCHOOL -> BuildingPlan.Trade.OFFICE;
                default -> trade;
            };
            double[] at = toBlock(field.projection(), poi.x(), poi.y(), nearX);
            shops.add(new BuildingPlan.Shop((int) Math.floor(at[0]), (int) Math.floor(at[1]), unit, poi.name()));
        }
        if (hall != null) {
            // The hall carries its POI's name, if it has one.
            return new Use(BuildingPlan.Use.HALL, hall,
                    hallName == null ? List.of() : List.of(new BuildingPlan.Shop(0, 0, hall, hallName)));
        }
        // With no shops inside, the land use at the centre decides.
        String land = landAt(c, centre);
        // A school site under HALL_AREA matches no return below and drops through to the rule that
        // follows.
        if (shops.isEmpty() && land != null) {
            switch (land) {
                case "industrial", "railway", "garages", "quarry", "military" -> {
                    return new Use(area >= HOUSE_AREA ? BuildingPlan.Use.WAREHOUSE : BuildingPlan.Use.HOUSE,
                            null, List.of());
                }
                case "commercial", "retail", "hospital" -> {
                    return new Use(area >= HOUSE_AREA ? BuildingPlan.Use.OFFICES : BuildingPlan.Use.HOUSE,
                            null, List.of());
                }
                case "school", "university", "college", "kindergarten" -> {
                    if (area >= HALL_AREA) {
                        return new Use(BuildingPlan.Use.HALL, BuildingPlan.Trade.SCHOOL, List.of());
                    }
                }
                default -> {
                    // Any other land use says nothing here.
                }
            }
        }
        // Small buildings without shops are houses; the rest are offices on commercial land,
        // else flats.
        boolean offices = "commercial".equals(land) || "retail".equals(land);
        // 150 blocks with no shops makes a house. 150 blocks with a shop, or 200 blocks on retail
        // land, makes offices. 200 blocks on residential land makes flats.
        BuildingPlan.Use use = area < HOUSE_AREA && shops.isEmpty() ? BuildingPlan.Use.HOUSE
                : offices ? BuildingPlan.Use.OFFICES : BuildingPlan.Use.FLATS;
        return new Use(use, null, List.copyOf(shops));
    }

    /** The land use class at a point: the last specific one found, else "residential", else
     *  null. Place names are skipped.
     */
    private static String landAt(Candidate c, double[] p) {
        String found = null;
        for (OsmWater.Land l : c.landuse()) {
            if (p[0] < l.minX() || p[0] > l.maxX() || p[1] < l.minY() || p[1] > l.maxY()) continue;
            if (!BuildingPlan.contains(l.rings(), p[0] + 0.5, p[1] + 0.5)) continue;
            // A specific class replaces whatever was found earlier. "residential" is kept only
            // when nothing was found before it.
            switch (l.cls()) {
                case "neighbourhood", "suburb", "quarter" -> {
                    // A place name says nothing about use.
                }
                case "residential" -> found = found == null ? "residential" : found;
                default -> found = l.cls();
            }
        }
        return found;
    }

    /** The trade a POI of this class and subclass sets up, or null for none. */
    static BuildingPlan.Trade trade(String cls, String subclass) {
        if (cls == null) return null;
        // A null subclass becomes empty so the inner switch cannot throw. A null class is caught
        // above for the same reason.
        String sub = subclass == null ? "" : subclass;
        return switch (cls) {
            case "bakery" -> BuildingPlan.Trade.BAKERY;
            case "grocery" -> "supermarket".equals(sub) ? BuildingPlan.Trade.MARKET : BuildingPlan.Trade.GROCERY;
            case "butcher" -> BuildingPlan.Trade.BUTCHER;
            case "clothing_store", "shoes" -> BuildingPlan.Trade.CLOTHES;
            case "library" -> "library".equals(sub) ? BuildingPlan.Trade.LIBRARY : BuildingPlan.Trade.BOOKS;
            case "books" -> BuildingPlan.Trade.BOOKS;
            case "hardware" -> BuildingPlan.Trade.HARDWARE;
            case "cafe", "restaurant", "fast_food", "bar", "pub", "ice_cream", "beer", "biergarten" -> BuildingPlan.Trade.FOOD;
            case "pharmacy", "doctors", "dentist" -> BuildingPlan.Trade.PHARMACY;
            case "florist", "garden_centre" -> BuildingPlan.Trade.FLOWERS;
            case "place_of_worship" -> BuildingPlan.Trade.CHURCH;
            case "school", "college", "university", "kindergarten" -> BuildingPlan.Trade.SCHOOL;
            case "office", "bank", "lodging", "hairdresser", "town_hall", "police", "laundry", "veterinary" -> BuildingPlan.Trade.OFFICE;
            case "post" -> "post_office".equals(sub) ? BuildingPlan.Trade.OFFICE : null;
            case "art_gallery" -> "gallery".equals(sub) ? BuildingPlan.Trade.GENERAL : null;
            case "alcohol_shop", "music", "mobile_phone", "jewelry", "gift", "toys", "bicycle", "car", "furniture" -> BuildingPlan.Trade.GENERAL;
            case "shop" -> switch (sub) {
                case "supermarket", "department_store", "mall" -> BuildingPlan.Trade.MARKET;
                case "convenience", "greengrocer", "deli", "kiosk", "farm" -> BuildingPlan.Trade.GROCERY;
                case "shoes", "fabric", "tailor", "boutique", "bag", "fashion", "clothes" -> BuildingPlan.Trade.CLOTHES;
                case "doityourself", "hardware", "tools", "trade", "paint" -> BuildingPlan.Trade.HARDWARE;
                case "chemist", "medical_supply" -> BuildingPlan.Trade.PHARMACY;
                case "florist", "garden_centre" -> BuildingPlan.Trade.FLOWERS;
                case "butcher", "seafood" -> BuildingPlan.Trade.BUTCHER;
                case "bakery", "pastry", "confectionery" -> BuildingPlan.Trade.BAKERY;
                case "books" -> BuildingPlan.Trade.BOOKS;
                default -> BuildingPlan.Trade.GENERAL;
            };
            default -> null;
        };
    }

    /** The look a building is raised in, from the climate it stands in. */
    static BuildingPlan.Style style(int c) {
        // Order matters: desert is checked before the hot-arid savanna rule, and polar before
        // subarctic.
        if (Koppen.desert(c)) return BuildingPlan.Style.DESERT;
        if (Koppen.tropical(c) || (Koppen.arid(c) && Koppen.hotArid(c))) return BuildingPlan.Style.SAVANNA;
        if (Koppen.polar(c) || Koppen.veryCold(c)) return BuildingPlan.Style.SNOWY;
        if (Koppen.subarctic(c)) return BuildingPlan.Style.TAIGA;
        return BuildingPlan.Style.PLAINS;
    }

    /** Most doors a building gets. */
    private static final int MAX_DOORS = 8;
    /** Shortest edge, in blocks, that gets a door of its own besides the front. */
    private static final double WALL_PER_DOOR = 14;

    /**
     * Where a building's entrances open. The front is the edge whose middle is nearest a street
     * within reach; with none in reach, the longest edge. Every other edge long enough gets a
     * door too, up to {@link #MAX_DOORS}. Each door is given as its block and the side it faces.
     */
    private static List<int[]> doors(Candidate c, double lat) {
        double[] ring = c.blockRings().get(0);
        double[] sring = c.building().rings().get(0);
        int n = ring.length / 2;
        // Streets are measured in map samples, so the reach is converted to them.
        double spacing = Mercator.sampleSpacingMeters(lat);
        // Reach is in map samples. At 2 meters per sample, 40 meters becomes 20 samples.
        double reach = DOOR_REACH_METERS / spacing;
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double len = Math.hypot(ring[i * 2] - ring[j * 2], ring[i * 2 + 1] - ring[j * 2 + 1]);
            // Edges shorter than 3 blocks cannot hold the front door. If every edge is that short,
            // best stays -1 and there are no doors.
            if (len < 3) {
                continue;
            }
            // The middle of the face, in map samples.
            double mx = (sring[i * 2] + sring[j * 2]) / 2;
            double my = (sring[i * 2 + 1] + sring[j * 2 + 1]) / 2;
            // street only shrinks, which narrows the box test for the ways that follow.
            double street = reach;
            for (OsmWater.Way w : c.ways()) {
                if (w.kind() == Ways.RAIL || w.kind() == Ways.TRAM
                        || w.kind() == Ways.MOTORWAY || w.bridge()) {
                    continue; // These ways do not count as a street to face.
                }
                if (w.maxX() < mx - street || w.minX() > mx + street
                        || w.maxY() < my - street || w.minY() > my + street) {
                    continue;
                }
                double[] p = w.points();
                for (int q = 0; q + 3 < p.length; q += 2) {
                    street = Math.min(street, BuildingPlan.segment(mx, my, p[q], p[q + 1], p[q + 2], p[q + 3]));
                }
            }
            // Nearest street first; with none in reach, the longest edge.
            double score = street < reach ? street : reach + 1000 - len;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        List<int[]> out = new ArrayList<>();
        if (best < 0) {
            return out;
        }
        int[] front = doorOnEdge(c, best);
        if (front != null) {
            out.add(front);
        }
        // Any other edge long enough gets a door of its own.
        for (int i = 0, j = n - 1; i < n && out.size() < MAX_DOORS; j = i++) {
            double len = Math.hypot(ring[i * 2] - ring[j * 2], ring[i * 2 + 1] - ring[j * 2 + 1]);
            // The front edge is never given a second door.
            if (i == best || len < WALL_PER_DOOR) {
                continue;
            }
            int[] d = doorOnEdge(c, i);
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    /** The door of one edge of a footprint: the block just inside the middle of the edge whose
     *  outward neighbour is outside the footprint, with the side it faces.
     */
    private static int[] doorOnEdge(Candidate c, int i) {
        double[] ring = c.blockRings().get(0);
        int n = ring.length / 2;
        int j = (i + n - 1) % n;
        double ax = ring[j * 2];
        double az = ring[j * 2 + 1];
        double bx = ring[i * 2];
        double bz = ring[i * 2 + 1];
        double mx = (ax + bx) / 2;
        double mz = (az + bz) / 2;
        double len = Math.hypot(bx - ax, bz - az);
        // The normal leading into the building, whichever way the ring runs.
        double nx = -(bz - az) / len;
        double nz = (bx - ax) / len;
        if (!BuildingPlan.contains(c.blockRings(), mx + nx * 0.6, mz + nz * 0.6)) {
            nx = -nx;
            nz = -nz;
        }
        // facing is the index into ox and oz of the outward neighbour: an inward normal along +z
        // gives 0, whose offset is z - 1.
        int facing = Math.abs(nx) > Math.abs(nz) ? (nx > 0 ? 3 : 1) : (nz > 0 ? 0 : 2);
        int[] ox = {0, 1, 0, -1};
        int[] oz = {-1, 0, 1, 0};
        // Step inwards along the normal to the first block inside whose facing neighbour is outside.
        for (double in = 0.1; in < 2; in += 0.2) {
            int doorX = (int) Math.floor(mx + nx * in);
            int doorZ = (int) Math.floor(mz + nz * in);
            if (!BuildingPlan.contains(c.blockRings(), doorX + 0.5, doorZ + 0.5)) {
                continue;
            }
            if (!BuildingPlan.contains(c.blockRings(), doorX + ox[facing] + 0.5, doorZ + oz[facing] + 0.5)) {
                return new int[]{doorX, doorZ, facing};
            }
        }
        return null; // No such block near the middle of the edge.
    }
}
