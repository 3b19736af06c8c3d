/*
 * Builds a grid model of one building's interior and answers queries on it. of() rasterises a
 * BuildingPlan into a local cell grid with a one-cell margin and marks shell and floor cells. It
 * then hands the floor to sectioned(), hall() or house() according to the plan's use; these place
 * stairwells, cut units and rooms with walls, and add doors, entrances and ladders, while
 * connectAll() joins any floor still unreachable. Cells are held in a ground layer and an upper
 * layer shared by all higher floors: set() writes both, and only shops() and door layer masks let
 * the ground floor differ. The public queries read the finished state in world coordinates, and
 * placedAt furnishes each room lazily per floor, ordering choices by plan.hash.
 */
package se.valvafen.realearth.terrain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Floor plan of a building's interior on two layers, the ground floor and
 * the upper floors: outer shell, inner walls, rooms, stairwells and
 * landings, plus doors, ladders and furniture.
 */
public final class Interior {

    /**
     * Cell codes stored per layer in code[][]: OUT lies outside the building, SHELL is its outer
     * wall ring, WALL an inner wall, ROOM floor, SHAFT a stairwell's stair column and LANDING
     * stairwell floor and hallway cells. ROOM's value 3 also serves as the both-layers mask when
     * passed to claim().
     */
    public static final byte OUT = 0;
    public static final byte SHELL = 1;
    public static final byte WALL = 2;
    public static final byte ROOM = 3;
    public static final byte SHAFT = 4;
    public static final byte LANDING = 5;

    public enum Kind { HALL, LIVING, KITCHEN, BED, BATH, STUDIO, OFFICE, SHOP, HALLROOM, LANDING, STORE }

    public enum Item { BED, CHEST, BARREL, STOCK, FURNACE, SMOKER, CRAFTING, BOOKSHELF, JOB, FLOWER, TABLE, RUG, CAULDRON, PEW, ALTAR, CRATE }

    public static final double MOVE_IN = 0.1;

    /**
     * A room owns local cell indices (j*w + i). Its id equals its position in rooms, as newRoom()
     * assigns it, so roomOf can store ids and roomAt can fetch rooms by index.
     */
    public static final class Room {
        public final int id;
        public Kind kind;
        /**
         * Unit id from the units counter, shared by all rooms cut from one flat, office or house
         * part; stairwell landing rooms use -1.
         */
        public final int unit;
        public BuildingPlan.Trade trade;
        public String name;
        /**
         * A cell is appended once per claim() call whatever the layer mask, so roomOf, not this
         * list, tells on which layer the cell belongs to the room.
         */
        final java.util.List<Integer> cells = new java.util.ArrayList<>();

        Room(int id, Kind kind, int unit) {
            this.id = id;
            this.kind = kind;
            this.unit = unit;
        }

        public int size() { return cells.size(); }
    }

    /**
     * A door on a wall or shell cell at world (x, z). facing is the direction it was cut through
     * (0 is -z, 1 is +x, 2 is +z, 3 is -x, as in DX/DZ), pointing out of the building for
     * entrances; layers is a mask with 1 for the ground floor and 2 for upper floors.
     */
    public record Door(int x, int z, int facing, int layers, boolean entrance) {
        /**
         * Floor 0 tests bit 1 and every higher floor bit 2, so layers 3 shows on all floors and
         * layers 2 on all but the ground floor.
         */
        public boolean on(int floor) { return (layers & (floor == 0 ? 1 : 2)) != 0; }
    }

    /**
     * A stairwell in its own frame: origin (ox, oz), a unit run direction along which the first
     * flight climbs, a unit side direction across it, and flight lengths a and b summing to one
     * storey. Side 0..1 with run 1..a+1 is shaft; the rest of run 0..a+1 by side 0..2 is landing.
     */
    public record Stairs(int ox, int oz, int rdx, int rdz, int sdx, int sdz, int a, int b) {
        /**
         * Both directions are axis unit vectors at right angles, so r and s give exact integer
         * frame coordinates and invert x() and z().
         */
        int r(int x, int z) { return (x - ox) * rdx + (z - oz) * rdz; }
        int s(int x, int z) { return (x - ox) * sdx + (z - oz) * sdz; }
        /** World coordinates of a local run/side position. */
        int x(int r, int s) { return ox + r * rdx + s * sdx; }
        int z(int r, int s) { return oz + r * rdz + s * sdz; }
        /**
         * Facing of the first flight's climb; the second flight climbs the opposite way,
         * (rFacing() + 2) % 4.
         */
        public int rFacing() { return Interior.facing(rdx, rdz); }
    }

    /**
     * Sections are split while either bounding-box side exceeds SECTION_MAX cells, and a cut is
     * only kept if each resulting piece holds SECTION_MIN cells.
     */
    static final int SECTION_MAX = 24;
    private static final int SECTION_MIN = 40;
    /**
     * Largest room, in cells, for flats, offices and school halls; divide() keeps cutting rooms
     * above these sizes.
     */
    private static final int ROOM_MAX_FLAT = 30;
    private static final int ROOM_MAX_OFFICE = 90;
    private static final int ROOM_MAX_SCHOOL = 70;
    /**
     * divide() keeps a cut only if every piece has ROOM_MIN cells and the cut lies ROOM_MIN_SIDE
     * or more cells from both box edges; roomy() also walls off parts under ROOM_MIN.
     */
    private static final int ROOM_MIN = 6;
    private static final int ROOM_MIN_SIDE = 2;
    /**
     * A house gets a stairwell only with at least this many interior floor cells; smaller ones get
     * a ladder instead.
     */
    private static final int HOUSE_STAIRS_MIN = 50;
    /**
     * A hallway from a stairwell door to the shell may cross at most this many floor cells.
     */
    private static final int HALLWAY_MAX = 6;

    /**
     * (d + 2) % 4 reverses direction d, and (d + 1) % 4 and (d + 3) % 4 are the two
     * perpendiculars, as used for door facings and framing checks.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * World coordinates of local cell 0; local index c maps to world (x0 + c % w, z0 + c / w) on a
     * w by h grid.
     */
    public final int x0, z0, w, h;
    /**
     * Cell codes per layer: index 0 is the ground floor, index 1 every upper floor. Layout code
     * reads layer 1, since the two only differ where shops() rewrites the ground layer.
     */
    private final byte[][] code;
    /**
     * Room id per cell and layer, -1 where no room has claimed the cell.
     */
    private final int[][] roomOf;
    public final java.util.List<Room> rooms = new java.util.ArrayList<>();
    public final java.util.List<Door> doors = new java.util.ArrayList<>();
    public final java.util.List<Stairs> stairs = new java.util.ArrayList<>();
    /** Cell -> direction of the shell wall a ladder leans on. */
    final Map<Integer, Integer> ladders = new HashMap<>();
    /**
     * Doors keyed by cellKey of world coordinates; every door goes into both doors and this map,
     * and a cell keeps the first door put there, except where shops() replaces an entry in both at
     * once.
     */
    private final Map<Long, Door> doorAt = new HashMap<>();
    private final BuildingPlan plan;
    /**
     * Furniture per room and floor, keyed as in placedAt and filled lazily through
     * computeIfAbsent.
     */
    private final Map<Long, Map<Integer, Placed>> furnished = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Inner wall cells divide() cut into each unit, by unit id; shops() turns them back into
     * ground-floor shop space.
     */
    private final Map<Integer, java.util.List<Integer>> unitWalls = new HashMap<>();
    /**
     * Next free unit id; sectioned, hall, house and shops all draw ids from it.
     */
    private int units;
    /**
     * Scratch slot written by unitDoor() alongside its best wall cell.
     */
    private int bestDir;

    /**
     * One block of a stairwell column as returned by stepAt: AIR, STAIR with a facing, or SOLID.
     */
    public record Step(int kind, int facing) {
        public static final int AIR = 0, STAIR = 1, SOLID = 2;
    }

    /**
     * One furniture item on a cell with its facing; roll comes from plan.hash, except 0 for a
     * room's first stock item and -1 minus a hash on a bed's foot cell.
     */
    public record Placed(Item item, int facing, double roll) {}

    /**
     * Both layers start as OUT (the byte default 0) and unclaimed (-1); of() fills them.
     */
    private Interior(BuildingPlan plan, int x0, int z0, int w, int h) {
        this.plan = plan;
        this.x0 = x0;
        this.z0 = z0;
        this.w = w;
        this.h = h;
        this.code = new byte[2][w * h];
        this.roomOf = new int[2][w * h];
        java.util.Arrays.fill(roomOf[0], -1);
        java.util.Arrays.fill(roomOf[1], -1);
    }

    /**
     * Maps world to local index, or -1 off the grid; for example x = x0 + 2, z = z0 + 1 gives w +
     * 2.
     */
    private int cell(int x, int z) {
        int i = x - x0, j = z - z0;
        return (i < 0 || j < 0 || i >= w || j >= h) ? -1 : j * w + i;
    }

    /**
     * Floors 1 and higher all share layer 1.
     */
    private static int layer(int floor) { return floor == 0 ? 0 : 1; }

    /**
     * Off-grid points read as OUT, so any coordinate may be queried.
     */
    public byte code(int x, int z, int floor) {
        int c = cell(x, z);
        return c < 0 ? OUT : code[layer(floor)][c];
    }

    /**
     * null means off-grid or not claimed by any room on that layer.
     */
    public Room roomAt(int x, int z, int floor) {
        int c = cell(x, z);
        int r = c < 0 ? -1 : roomOf[layer(floor)][c];
        return r < 0 ? null : rooms.get(r);
    }

    /**
     * Looks the door up by world cell, then drops it if it is not on the requested floor; a shop's
     * inner door with layers 2 is invisible on floor 0.
     */
    public Door doorAt(int x, int z, int floor) {
        Door d = doorAt.get(cellKey(x, z));
        return d != null && d.on(floor) ? d : null;
    }

    /**
     * Packs x into the high 32 bits and z's low 32 bits unsigned, so a negative z does not
     * sign-extend over x; x = 1, z = -1 gives 0x1FFFFFFFF.
     */
    private static long cellKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Returns the direction toward the shell the ladder leans on, or -1 for no ladder or off-grid;
     * one answer serves both layers.
     */
    public int ladderAt(int x, int z) {
        int c = cell(x, z);
        return c < 0 ? -1 : ladders.getOrDefault(c, -1);
    }

    /**
     * Manhattan distance within 1 of any door on that floor, or within 2 of an entrance. With an
     * entrance at (5, 5), (5, 7) is near at distance 2 but (6, 7) at distance 3 is not.
     */
    public boolean nearDoor(int x, int z, int floor) {
        for (Door d : doors) if (d.on(floor)
                && Math.abs(x - d.x) + Math.abs(z - d.z) <= 1 + (d.entrance ? 1 : 0)) return true;
        return false;
    }

    /** Stairwell whose shaft holds (x,z), else null. */
    public Stairs shaftAt(int x, int z) {
        for (Stairs s : stairs) {
            int r = s.r(x, z), q = s.s(x, z);
            // Side 0..1 and run 1..a+1 are exactly the cells build() marks SHAFT; the first
            // stairwell in list order covering the point wins.
            if (q >= 0 && q <= 1 && r >= 1 && r <= s.a + 1) return s;
        }
        return null;
    }

    /**
     * What occupies block y at (x, z) in a stairwell: a stair, a solid block
     * or air. Floors lie at floorY + k*storey for k < floors.
     */
    public Step stepAt(Stairs st, int x, int z, int y, int floorY, int storey, int floors) {
        // Converts to stairwell-frame run and side first, so one routine serves every orientation.
        int r = st.r(x, z);
        int s = st.s(x, z);
        Step here = flight(st, r, s, y, floorY, storey, floors);
        if (here != null) return here;
        // Upper floor level across the shaft, unless a flight passes just below.
        int rel = y - floorY;
        // y is an upper floor level when its offset from floorY is a positive multiple of storey
        // with k below floors; there the shaft gets a solid block unless a flight occupies one of
        // the three blocks below. With storey 5 and floors 3, offsets 5 and 10 qualify but 15 does
        // not.
        if (rel > 0 && rel % storey == 0 && rel / storey < floors
                && flight(st, r, s, y - 1, floorY, storey, floors) == null
                && flight(st, r, s, y - 2, floorY, storey, floors) == null
                && flight(st, r, s, y - 3, floorY, storey, floors) == null) {
            return new Step(Step.SOLID, 0);
        }
        return new Step(Step.AIR, 0);
    }

    /** The flights and their landings alone. */
    private static Step flight(Stairs st, int r, int s, int y, int floorY, int storey, int floors) {
        // Nothing of the stairs lies at or below floorY, the ground floor level.
        int rel = y - floorY;
        if (rel <= 0) return null;
        // f is the storey whose range floorY + f*storey + 1 to floorY + (f+1)*storey holds y;
        // storey 5 and y = floorY + 5 give f = 0. The loop also tries the storey below.
        int f = (rel - 1) / storey;
        for (int ff = Math.max(0, f - 1); ff <= f; ff++) {
            // Flights run only from floor ff to floor ff + 1, so with floors 3 only ff 0 and 1
            // have stairs.
            if (ff > floors - 2) continue;
            int base = floorY + ff * storey;
            // First flight on side 0: run r holds a stair at base + r, climbing from base + 1 at r
            // = 1 to base + a at r = a. With storey 5, a = 3 and b = 2, so steps sit at base + 1
            // to base + 3.
            if (s == 0 && r >= 1 && r <= st.a && y == base + r) return new Step(Step.STAIR, st.rFacing());
            // Turning platform across both shaft columns at run a + 1, level with the first
            // flight's top.
            if (r == st.a + 1 && (s == 0 || s == 1) && y == base + st.a) return new Step(Step.SOLID, 0);
            // Second flight on side 1, from r = a back to r = a - b + 1, rising from base + a + 1
            // to base + a + b = base + storey and facing against the run. With a = 3, b = 2: r = 3
            // at base + 4, r = 2 at base + 5.
            if (s == 1 && r <= st.a && r >= st.a - st.b + 1
                    && y == base + 1 + st.a + (st.a - r)) return new Step(Step.STAIR, (st.rFacing() + 2) % 4);
            // A solid block on the upper floor's level one run before the second flight's top,
            // only while that run is still in the shaft; a = 3, b = 2 put it at r = 1, while
            // storey 4 (a = b = 2) gives r = 0 and no block.
            if (s == 1 && r == st.a - st.b && r >= 1 && y == base + storey) return new Step(Step.SOLID, 0);
        }
        return null;
    }

    /**
     * Furniture on a cell; each room is furnished per floor on first
     * request and cached.
     */
    public Placed placedAt(int x, int z, int floor) {
        // Cells outside any room on that layer never get furniture.
        Room room = roomAt(x, z, floor);
        if (room == null) return null;
        // Room id shifted over 8 bits with the floor in the low byte, so floors 1, 2 and so on are
        // furnished apart although they share layer 1, and the floor feeds plan.hash in furnish().
        // Room 3 on floor 2 gives key 770.
        long key = ((long) room.id << 8) | floor;
        // computeIfAbsent runs furnish() on the first request per key, timed under the Perf label,
        // and later lookups reuse the stored map.
        Map<Integer, Placed> m = furnished.computeIfAbsent(key, k -> {
            long started = se.valvafen.realearth.Perf.start();
            Map<Integer, Placed> placed = furnish(room, floor);
            se.valvafen.realearth.Perf.stop("fill.buildings.furnish", started);
            return placed;
        });
        // null where the room placed nothing on this cell.
        return m.get(cell(x, z));
    }

    /** Cells of a room in world coordinates. */
    public java.util.List<int[]> cellsOf(Room room) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        // Decodes each local index to world coordinates; cells claimed on either layer are listed.
        for (int c : room.cells) out.add(new int[] {x0 + c % w, z0 + c / w});
        return out;
    }

    /** ASCII floor plan of one floor. */
    public String sketch(int floor) {
        StringBuilder b = new StringBuilder();
        int layer = layer(floor);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = j * w + i;
                Door d = doorAt(x0 + i, z0 + j, floor);
                // E is an entrance in the shell, # plain shell, D any door in an inner wall, +
                // wall, a digit the room id modulo 10, ? floor with no room, S shaft, L landing
                // and a space outside. Door lookups respect the floor, so an upper-only door shows
                // as + on floor 0.
                char ch = switch (code[layer][c]) {
                    case SHELL -> d != null && d.entrance ? 'E' : '#';
                    case WALL -> d != null ? 'D' : '+';
                    case ROOM -> roomOf[layer][c] < 0 ? '?' : (char) ('0' + roomOf[layer][c] % 10);
                    case SHAFT -> 'S';
                    case LANDING -> 'L';
                    default -> ' ';
                };
                b.append(ch);
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Lays out the interior of a building plan. */
    static Interior of(BuildingPlan p) {
        // Grid bounds extend one cell below floor(min) and one past ceil(max) on each axis. minX
        // 10.3 and maxX 20.7 give x0 = 9 and w = 14, columns 9 to 22.
        int x0 = (int) Math.floor(p.minX) - 1;
        int z0 = (int) Math.floor(p.minZ) - 1;
        int w = (int) Math.ceil(p.maxX) + 2 - x0;
        int h = (int) Math.ceil(p.maxZ) + 2 - z0;
        Interior in = new Interior(p, x0, z0, w, h);

        // inside marks each cell whose world coordinate the plan contains.
        boolean[] inside = new boolean[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) inside[j * w + i] = p.contains(x0 + i, z0 + j);

        java.util.List<Integer> floor = new java.util.ArrayList<>();
        for (int c = 0; c < w * h; c++) {
            if (!inside[c]) continue;
            boolean edge = false;
            // An inside cell with any 4-neighbour outside the plan or off the grid becomes shell;
            // the rest become floor and form the list the layout steps divide.
            for (int d = 0; d < 4; d++) {
                int n = in.step(c, d);
                edge |= n < 0 || !inside[n];
            }
            in.set(c, edge ? SHELL : ROOM);
            if (!edge) floor.add(c);
        }
        // A plan too thin for interior floor keeps only its shell, with no rooms or doors.
        if (floor.isEmpty()) return in;

        // The front is the facing of the plan's first door, or 2 without doors; stairwell
        // placement and entranceFor prefer that side.
        int front = p.doors.isEmpty() ? 2 : p.doors.get(0)[2];
        switch (p.use) {
            case FLATS -> in.sectioned(floor, front, ROOM_MAX_FLAT);
            case OFFICES -> in.sectioned(floor, front, ROOM_MAX_OFFICE);
            case HALL -> in.hall(floor, front, p.hall == BuildingPlan.Trade.SCHOOL
                    ? ROOM_MAX_SCHOOL : Integer.MAX_VALUE);
            case WAREHOUSE -> in.hall(floor, front, Integer.MAX_VALUE);
            case HOUSE -> in.house(floor, front);
            default -> {
            }
        }
        // Flats and offices connect their units inside sectioned().
        if (p.use != BuildingPlan.Use.FLATS && p.use != BuildingPlan.Use.OFFICES) {
            // Hall, warehouse, house and any other use reach connectAll here, which joins or opens
            // whatever floor no door or landing reaches yet.
            in.connectAll(front);
        }
        return in;
    }


    /**
     * Writes both layers; only shops() later lets the ground layer diverge.
     */
    private void set(int c, byte v) { code[0][c] = v; code[1][c] = v; }

    /**
     * Moves one cell in direction d, returning -1 at the grid edge instead of wrapping to the next
     * row.
     */
    private int step(int c, int d) {
        int i = c % w + DX[d], j = c / w + DZ[d];
        return (i < 0 || j < 0 || i >= w || j >= h) ? -1 : j * w + i;
    }

    private int at(int x, int z) { return cell(x, z); }

    /**
     * Inverse of DX/DZ for axis unit vectors: (0, -1) gives 0, (1, 0) 1, (0, 1) 2, (-1, 0) 3.
     */
    private static int facing(int dx, int dz) {
        return dz < 0 ? 0 : dx > 0 ? 1 : dz > 0 ? 2 : 3;
    }



    /**
     * Flats and offices: sections get a stairwell each where one fits, the floor around it becomes
     * units, and units are divided into rooms and connected. Unit doors onto landings are cut
     * before rooms(), so divide() keeps its cuts clear of them, and shops() runs after rooms()
     * because it reads each unit's inner walls.
     */
    private void sectioned(java.util.List<Integer> floor, int front, int roomMax) {
        java.util.List<java.util.List<Integer>> sections = new java.util.ArrayList<>();
        split(floor, sections);

        // Sections without room for a stairwell become annexes, connected
        // on the ground floor instead.
        java.util.List<java.util.List<Integer>> annexes = new java.util.ArrayList<>();
        java.util.List<java.util.List<Integer>> allUnits = new java.util.ArrayList<>();
        for (java.util.List<Integer> section : sections) {
            // Each fitted stairwell is added to stairs, so an empty stairs list below means no
            // section took one.
            Stairs st = core(section, front, true);
            if (st == null) {
                annexes.add(section);
                continue;
            }
            allUnits.addAll(unitsAround(section, st, true));
        }
        // Before the fallback every floor cell is set back to ROOM on both layers, undoing the
        // walls split() drew between sections.
        if (stairs.isEmpty()) {
            // No stairwell fits anywhere: lay out the whole floor like a house.
            for (int c : floor) set(c, ROOM);
            house(floor, front);
            connectAll(front);
            return;
        }
        // Annexes join the unit list after the stairwell units and get a unit id and a try at a
        // landing door like them.
        allUnits.addAll(annexes);
        int[] ids = new int[allUnits.size()];
        boolean[] reached = new boolean[allUnits.size()];
        for (int u = 0; u < allUnits.size(); u++) {
            ids[u] = units++;
            // A unit counts as reached once unitDoor cut a door onto a landing; the call itself
            // adds that door.
            reached[u] = unitDoor(allUnits.get(u)) >= 0;
        }
        for (int u = 0; u < allUnits.size(); u++) {
            // Offices give every room the OFFICE kind; flats pass null so rooms() assigns kinds.
            rooms(allUnits.get(u), ids[u], roomMax,
                    plan.use == BuildingPlan.Use.OFFICES ? Kind.OFFICE : null);
        }
        for (int u = 0; u < allUnits.size(); u++) {
            // Unreached units first try a door into a neighbouring room or landing, then an
            // entrance in the shell and, with upper floors, a ladder.
            if (reached[u] || connectThroughWall(allUnits.get(u))) continue;
            entranceFor(allUnits.get(u), front, 1);
            if (plan.floors > 1) ladder(allUnits.get(u));
        }
        // After shops() changes doors and walls, connectAll recomputes reachability over the
        // result, including doors now limited to upper floors.
        shops(allUnits, ids, front);
        connectAll(front);
    }

    /** Halls and warehouses: one unit, either one hall room per part or
     *  rooms of at most roomMax cells. */
    private void hall(java.util.List<Integer> floor, int front, int roomMax) {
        // A stairwell, with its entrance, is tried only with more than one floor; the parts around
        // it are the floor left unclaimed.
        Stairs st = plan.floors > 1 ? core(floor, front, true) : null;
        java.util.List<Integer> rest = new java.util.ArrayList<>();
        if (st != null) {
            rest.addAll(available(floor));
        } else {
            rest.addAll(floor);
        }
        for (int[] d : plan.doors) addEntrance(d[0], d[1], d[2], 1);
        int id = units++;
        // With a stairwell, parts too narrow or small are walled off by roomy(); without one the
        // floor's components are used as they are.
        for (java.util.List<Integer> part : st != null ? roomy(components(rest)) : components(rest)) {
            // Parts with neither a landing door nor a door through a wall get a ladder; their
            // ground-floor access is left to connectAll.
            if (st != null && unitDoor(part) < 0 && !connectThroughWall(part) && plan.floors > 1) ladder(part);
            if (roomMax == Integer.MAX_VALUE) {
                Room r = newRoom(Kind.HALLROOM, id);
                r.trade = plan.hall;
                r.name = plan.shops.isEmpty() ? null : plan.shops.get(0).name();
                // Passing ROOM, whose value is 3, as the layer mask claims the cell on both
                // layers.
                for (int c : part) claim(r, c, ROOM);
            } else {
                rooms(part, id, roomMax, Kind.HALLROOM);
            }
        }
    }

    /** Houses: a stairwell only with more than one floor and enough floor
     *  space, otherwise the plan's entrances and a ladder. */
    private void house(java.util.List<Integer> floor, int front) {
        // The stairwell is placed with an entrance; without one the plan's own doors become the
        // entrances.
        Stairs st = plan.floors > 1 && floor.size() >= HOUSE_STAIRS_MIN
                ? core(floor, front, true) : null;
        java.util.List<Integer> rest = st != null
                ? available(floor) : new java.util.ArrayList<>(floor);
        if (st == null) {
            for (int[] d : plan.doors) addEntrance(d[0], d[1], d[2], 1);
        }
        int id = units++;
        for (java.util.List<Integer> part : st != null ? roomy(components(rest)) : components(rest)) {
            // With a stairwell a part needs a landing door (unitDoor cuts it as a side effect) or
            // a door through a wall; without one it needs to touch an entrance or get a wall door.
            // Failing both it gets an entrance, plus a ladder only when a stairwell exists.
            if (st != null ? unitDoor(part) < 0 && !connectThroughWall(part)
                    : !touchesEntrance(part) && !connectThroughWall(part)) {
                entranceFor(part, front, 1);
                if (st != null && plan.floors > 1) ladder(part);
            }
            rooms(part, id, ROOM_MAX_FLAT, null);
        }
        // Without a stairwell a multi-floor house gets one ladder, on the first suitable cell of
        // the whole floor.
        if (st == null && plan.floors > 1) ladder(floor);
    }

    /** Cuts regions longer than SECTION_MAX into sections separated by walls. */
    private void split(java.util.List<Integer> region, java.util.List<java.util.List<Integer>> out) {
        // The box is in local columns and rows, so the cut below is compared with c % w or c / w.
        int[] box = box(region);
        int ex = box[2] - box[0] + 1;
        int ez = box[3] - box[1] + 1;
        if (Math.max(ex, ez) <= SECTION_MAX) { out.add(region); return; }
        // The cut runs across the longer side: a column when the x extent is at least the z
        // extent, else a row.
        boolean alongX = ex >= ez;
        int lo = alongX ? box[0] : box[1];
        int len = alongX ? ex : ez;
        // Cuts try the middle, then 2, 4 and 6 cells either side; lo 3 and len 30 try columns 18,
        // 20, 16, 22, 14, 24, 12.
        for (int off : new int[] {0, 2, -2, 4, -4, 6, -6}) {
            int cut = lo + len / 2 + off;
            java.util.List<Integer> rest = new java.util.ArrayList<>();
            java.util.List<Integer> line = new java.util.ArrayList<>();
            for (int c : region) {
                int v = alongX ? c % w : c / w;
                (v == cut ? line : rest).add(c);
            }
            // A cut is kept only if it leaves two or more 4-connected pieces each holding
            // SECTION_MIN cells; the pieces are then split again recursively.
            java.util.List<java.util.List<Integer>> parts = components(rest);
            boolean ok = parts.size() >= 2;
            for (java.util.List<Integer> part : parts) ok &= part.size() >= SECTION_MIN;
            if (!ok) continue;
            for (int c : line) set(c, WALL);
            for (java.util.List<Integer> part : parts) split(part, out);
            return;
        }
        out.add(region); // no cut works: keep the region whole
    }

    /** Places a stairwell in the region, trying the front side first;
     *  null if none fits. */
    private Stairs core(java.util.List<Integer> region, int front, boolean entrance) {
        // The storey height is shared by two flights, the first taking the larger half: storey 5
        // gives a = 3 and b = 2, storey 4 gives 2 and 2.
        int a = (plan.storey + 1) / 2; // first flight
        int b = plan.storey - a; // second flight
        java.util.Set<Integer> mine = new java.util.HashSet<>(region);
        int[] box = box(region);
        double cx = (box[0] + box[2]) / 2.0;
        double cz = (box[1] + box[3]) / 2.0;
        // Sides are tried in the order front, front + 1, front + 3, back; the first side with any
        // fitting candidate decides, even if a later side would score better.
        for (int f : new int[] {front, (front + 1) % 4, (front + 3) % 4, (front + 2) % 4}) {
            Stairs best = null;
            double bestScore = Double.MAX_VALUE;
            int fx = DX[f], fz = DZ[f];
            // {rdx, rdz, sdx, sdz}: run and side directions of each candidate.
            int[][] frames = {{-fx, -fz, -fz, fx},
                    {-fx, -fz, fz, -fx},
                    {-fz, fx,  fx, fz},
                    {fz, -fx,  fx, fz}};
            // Frames 0 and 1 run the flights away from side f with the door at run -1; frames 2
            // and 3 run across it with side pointing toward f and the door at side 3, so the door
            // always opens toward f.
            int bestHall = 0;
            for (int[] fr : frames) for (int c : region) {
                int ox = x0 + c % w, oz = z0 + c / w;
                Stairs st = new Stairs(ox, oz, fr[0], fr[1], fr[2], fr[3], a, b);
                // Every region cell is tried as origin in every frame, so the search scans frames
                // times region cells times the stairwell rectangle.
                int hall = fits(st, mine, fr == frames[0] || fr == frames[1], f);
                if (hall < 0) continue;
                // Measures from the middle of the shaft, run a/2 + 1 and side 1, to the region's
                // box centre; each hallway cell adds 4, so a centred shaft with a 2-cell hallway
                // scores 8.
                double mx = st.x(a / 2 + 1, 1) - x0, mz = st.z(a / 2 + 1, 1) - z0;
                // Closer to the region's centre and shorter hallways win.
                double score = Math.hypot(mx - cx, mz - cz) + 4 * hall;
                // Strict < keeps the first of equal scores, so frame order and then cell order
                // break ties.
                if (score < bestScore) { bestScore = score; best = st; bestHall = hall; }
            }
            if (best != null) {
                // rowFront is recomputed from the chosen run direction, which equals (-fx, -fz)
                // exactly for frames 0 and 1.
                build(best, mine, best.rdx == -fx && best.rdz == -fz, entrance, f, bestHall);
                return best;
            }
        }
        return null;
    }

    /**
     * Checks one stairwell placement: the hallway length from its door to
     * the shell, else -1.
     */
    private int fits(Stairs st, java.util.Set<Integer> mine, boolean rowFront, int f) {
        // Where the landing opens into the hallway.
        int doorR = rowFront ? -1 : Math.max(1, (st.a + 1) / 2);
        // rowFront frames put the door at run -1, side 1; others at side 3 and run max(1, (a + 1)
        // / 2), which is run 2 for a = 3.
        int doorS = rowFront ? 1 : 3;
        // Scans one cell beyond the stairwell on each side: inner run 0..a+1 by side 0..2 plus the
        // rim around it.
        for (int r = -1; r <= st.a + 2; r++) for (int s = -1; s <= 3; s++) {
            int c = at(st.x(r, s), st.z(r, s));
            boolean inner = r >= 0 && r <= st.a + 1 && s >= 0 && s <= 2;
            boolean corner = (r == -1 || r == st.a + 2) && (s == -1 || s == 3);
            // Any cell off the grid rejects the placement.
            if (c < 0) return -1;
            byte v = code[1][c];
            // Inner cells must be floor of this region on the upper layer.
            if (inner) {
                if (!mine.contains(c) || v != ROOM) return -1;
            } else {
                // The door cell is not tested as rim; hallway() tests it as its first cell.
                if (r == doorR && s == doorS) continue;
                // The rim may be own floor, shell or wall; corners may be outside.
                if (!(mine.contains(c) && v == ROOM) && v != SHELL && v != WALL
                        && !(corner && v == OUT)) return -1;
            }
        }
        // The result counts hallway floor cells, so 0 means the door cell itself is shell.
        return hallway(st.x(doorR, doorS), st.z(doorR, doorS), f, mine);
    }

    /** Length of a straight, walled hallway from (x, z) to the shell with
     *  open air beyond, or -1. */
    private int hallway(int x, int z, int f, java.util.Set<Integer> mine) {
        // k counts floor cells passed; meeting shell at step k returns k, so a hallway has at most
        // HALLWAY_MAX cells.
        for (int k = 0; k <= HALLWAY_MAX; k++) {
            int c = at(x + k * DX[f], z + k * DZ[f]);
            if (c < 0) return -1;
            byte v = code[1][c];
            if (v == SHELL) {
                int beyond = step(c, f);
                // The shell cell needs outside air beyond it, the same condition addEntrance
                // demands.
                return beyond >= 0 && code[1][beyond] == OUT ? k : -1;
            }
            // Hallway cells must be the region's own floor.
            if (!(mine.contains(c) && v == ROOM)) return -1;
            // Both side cells must be own floor, which build() walls, or already wall or shell;
            // off-grid sides read as OUT and fail.
            for (int side : new int[] {(f + 1) % 4, (f + 3) % 4}) {
                int n = step(c, side);
                byte nv = n < 0 ? OUT : code[1][n];
                if (!(mine.contains(n) && nv == ROOM) && nv != SHELL && nv != WALL) return -1;
            }
        }
        // No shell within reach rejects the placement.
        return -1;
    }

    private void build(Stairs st, java.util.Set<Integer> mine, boolean rowFront, boolean entrance,
                       int f, int hall) {
        // Expects a placement fits() accepted; the landing room, with unit -1, is created before
        // any of its cells are claimed.
        stairs.add(st);
        Room landing = newRoom(Kind.LANDING, -1);
        // Rim cells that were this region's floor become wall; shell and existing walls on the rim
        // stay as they are.
        for (int r = -1; r <= st.a + 2; r++) for (int s = -1; s <= 3; s++) {
            int c = at(st.x(r, s), st.z(r, s));
            boolean inner = r >= 0 && r <= st.a + 1 && s >= 0 && s <= 2;
            if (inner) {
                // Shaft is side 0..1 from run 1 on; run 0 and side 2 are landing, claimed for the
                // landing room on both layers.
                boolean shaft = s <= 1 && r >= 1;
                set(c, shaft ? SHAFT : LANDING);
                if (!shaft) claim(landing, c, ROOM);
            } else if (mine.contains(c) && code[1][c] == ROOM) {
                set(c, WALL); // walls around the stairwell
            }
        }
        // Extend the stairwell's wall through the floor beyond it.
        if (rowFront) {
            // For frames 0 and 1 the wall along side -1 continues in the run direction from run a
            // + 3 until it leaves this region's floor.
            for (int r = st.a + 3; ; r++) {
                int c = at(st.x(r, -1), st.z(r, -1));
                if (c < 0 || !mine.contains(c) || code[1][c] != ROOM) break;
                set(c, WALL);
            }
        } else {
            // Otherwise the wall along run -1 continues outward from side -2 until it leaves this
            // region's floor.
            for (int s = -2; ; s--) {
                int c = at(st.x(-1, s), st.z(-1, s));
                if (c < 0 || !mine.contains(c) || code[1][c] != ROOM) break;
                set(c, WALL);
            }
        }
        // Walled hallway from the landing to the shell; the entrance goes
        // where the hallway meets the shell.
        int ex = rowFront ? st.x(-1, 1) : st.x(Math.max(1, (st.a + 1) / 2), 3);
        // (ex, ez) is the door cell fits() checked; if the rim pass turned it into wall, the
        // hallway loop below resets it to landing.
        int ez = rowFront ? st.z(-1, 1) : st.z(Math.max(1, (st.a + 1) / 2), 3);
        // Each of the hall hallway cells becomes landing claimed by the stairwell's room, and its
        // side cells that are still own floor become wall.
        for (int k = 0; k < hall; k++) {
            int c = at(ex + k * DX[f], ez + k * DZ[f]);
            set(c, LANDING);
            claim(landing, c, ROOM);
            for (int side : new int[] {(f + 1) % 4, (f + 3) % 4}) {
                int n = step(c, side);
                if (n >= 0 && mine.contains(n) && code[1][n] == ROOM) set(n, WALL);
            }
        }
        // The entrance goes on the shell cell hall steps beyond the door cell; with hall 0 that is
        // the door cell itself.
        if (entrance) addEntrance(ex + hall * DX[f], ez + hall * DZ[f], f, 1);
    }

    /** Units left around a stairwell. */
    private java.util.List<java.util.List<Integer>> unitsAround(java.util.List<Integer> section,
                                                                Stairs st, boolean divide) {
        // Stairwell cells are already claimed, so available() leaves the floor around it, and its
        // pieces become the units.
        return roomy(components(available(section)));
    }

    /** Keeps parts holding a 2x2 of floor and at least ROOM_MIN cells; the
     *  rest become wall. */
    private java.util.List<java.util.List<Integer>> roomy(java.util.List<java.util.List<Integer>> parts) {
        // A part is kept when some cell has its east, south and south-east neighbours in the part,
        // so it holds a 2x2 block, and it has ROOM_MIN cells. A one-wide strip of 10 is walled
        // off; a 2x3 block of 6 is kept.
        java.util.List<java.util.List<Integer>> out = new java.util.ArrayList<>();
        for (java.util.List<Integer> part : parts) {
            java.util.Set<Integer> mine = new java.util.HashSet<>(part);
            boolean wide = false;
            for (int c : part) {
                int e = step(c, 1), s = step(c, 2),
                        se = s < 0 ? -1 : step(s, 1);
                if (e >= 0 && s >= 0 && se >= 0 && mine.contains(e) && mine.contains(s)
                        && mine.contains(se)) { wide = true; break; }
            }
            if (wide && part.size() >= ROOM_MIN) out.add(part);
            else for (int c : part) set(c, WALL);
        }
        return out;
    }

    /** Floor cells of a region not yet claimed by a room. */
    private java.util.List<Integer> available(java.util.List<Integer> region) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Reads the upper layer, where stairwell and landing claims are recorded on both layers.
        for (int c : region) if (code[1][c] == ROOM && roomOf[1][c] < 0) out.add(c);
        return out;
    }

    /** Door from the unit through a framed wall onto a landing. Returns the
     *  wall cell or -1. */
    private int unitDoor(java.util.List<Integer> unit) {
        // Scans every floor cell and direction for a framed wall with landing straight beyond and
        // keeps the lowest wall index, so the choice does not depend on list order.
        java.util.Set<Integer> mine = new java.util.HashSet<>(unit);
        int best = -1;
        for (int c : unit) {
            if (code[1][c] != ROOM) continue;
            for (int d = 0; d < 4; d++) {
                int wall = step(c, d), beyond = wall < 0 ? -1 : step(wall, d);
                if (beyond >= 0 && code[1][wall] == WALL && code[1][beyond] == LANDING
                        && framed(wall, d) && (best < 0 || wall < best)) {
                    best = wall;
                    bestDir = d;
                }
            }
        }
        // The door opens on both layers (mask 3) and faces from the unit toward the landing;
        // addDoor leaves an existing door on that cell in place.
        if (best >= 0) addDoor(best, bestDir, 3, false);
        return best;
    }

    /** Whether the cell has wall or shell on both sides across the passage. */
    private boolean framed(int c, int through) {
        // Tests the two neighbours perpendicular to the passage direction; an off-grid neighbour
        // counts as unframed.
        for (int side : new int[] {(through + 1) % 4, (through + 3) % 4}) {
            int n = step(c, side);
            if (n < 0 || (code[1][n] != SHELL && code[1][n] != WALL)) return false;
        }
        return true;
    }

    /** Punches a door through a framed wall into a neighbouring room or
     *  landing. Returns true on success. */
    private boolean connectThroughWall(java.util.List<Integer> unit) {
        java.util.Set<Integer> mine = new java.util.HashSet<>(unit);
        // Takes the first candidate in unit order and direction 0..3: a framed wall whose far cell
        // lies outside this unit and is floor or landing.
        for (int c : unit) {
            if (code[1][c] != ROOM) continue;
            for (int d = 0; d < 4; d++) {
                int wall = step(c, d), beyond = wall < 0 ? -1 : step(wall, d);
                if (beyond < 0 || code[1][wall] != WALL || mine.contains(beyond)
                        || !framed(wall, d)) continue;
                byte v = code[1][beyond];
                if (v == ROOM || v == LANDING) {
                    addDoor(wall, d, 3, false);
                    return true;
                }
            }
        }
        return false;
    }

    /** True if the unit has an interior cell behind an entrance door. */
    private boolean touchesEntrance(java.util.List<Integer> unit) {
        java.util.Set<Integer> mine = new java.util.HashSet<>(unit);
        for (Door d : doors) if (d.entrance) {
            int c = at(d.x, d.z);
            // facing points out of the building, so the cell inside is one step the opposite way.
            int inner = c < 0 ? -1 : step(c, (d.facing + 2) % 4);
            if (inner >= 0 && mine.contains(inner)) return true;
        }
        return false;
    }

    /** Cuts one entrance through the shell next to the unit, preferring the
     *  front side, then the sides, then the back. */
    private void entranceFor(java.util.List<Integer> unit, int front, int layers) {
        int best = -1, bestDir = 0, bestScore = Integer.MAX_VALUE;
        for (int c : unit) {
            if (code[1][c] != ROOM) continue;
            for (int d = 0; d < 4; d++) {
                int wall = step(c, d), beyond = wall < 0 ? -1 : step(wall, d);
                if (beyond >= 0 && code[1][wall] == SHELL && code[1][beyond] == OUT && framed(wall, d)) {
                    // Front walls score 0, side walls 1000 and the back 2000, plus the wall index
                    // modulo 997 as tie-break, so any front cell beats any side cell. A front wall
                    // at index 1500 scores 503; a side wall at index 40 scores 1040.
                    int score = (d == front ? 0 : d == (front + 2) % 4 ? 2000 : 1000) + wall % 997;
                    if (score < bestScore) { bestScore = score; best = wall; bestDir = d; }
                }
            }
        }
        // Candidates must be framed shell with outside beyond; with none the unit gets no entrance
        // and no error.
        if (best >= 0) addEntrance(x0 + best % w, z0 + best / w, bestDir, layers);
    }

    private void addEntrance(int x, int z, int facing, int layers) {
        int c = at(x, z);
        // Silently skips off-grid cells, cells already holding a door, non-shell cells and shell
        // without outside beyond, so plan doors that miss the shell are dropped.
        if (c < 0 || doorAt.containsKey(cellKey(x, z))) return;
        int beyond = at(x + DX[facing], z + DZ[facing]);
        if (code[1][c] != SHELL || beyond < 0 || code[1][beyond] != OUT) return;
        Door d = new Door(x, z, facing, layers, true);
        doors.add(d);
        doorAt.put(cellKey(x, z), d);
    }

    private void addDoor(int c, int d, int layers, boolean entrance) {
        int x = x0 + c % w, z = z0 + c / w;
        // The first door on a cell stays; later requests for that cell, from any caller, change
        // nothing.
        Door old = doorAt.get(cellKey(x, z));
        if (old != null) {
            return;
        }
        Door door = new Door(x, z, d, layers, entrance);
        doors.add(door);
        doorAt.put(cellKey(x, z), door);
    }

    /** Divides a unit into rooms of at most roomMax cells and assigns their
     *  kinds, unless one kind is given for all. */
    private void rooms(java.util.List<Integer> unit, int id, int roomMax, Kind only) {
        java.util.List<java.util.List<Integer>> leaves = new java.util.ArrayList<>();
        java.util.List<Integer> walls = new java.util.ArrayList<>();
        // divide() turns its cut lines into walls with doors through them; the leaves become
        // rooms.
        divide(unit, roomMax, leaves, walls);
        // Kept per unit id so shops() can open these walls on the ground floor.
        unitWalls.put(id, walls);
        java.util.List<Room> made = new java.util.ArrayList<>();
        for (java.util.List<Integer> leaf : leaves) {
            // BED is a placeholder kind, replaced below unless one kind was given.
            Room r = newRoom(only != null ? only : Kind.BED, id);
            if (only == Kind.HALLROOM) r.trade = plan.hall;
            for (int c : leaf) claim(r, c, ROOM);
            made.add(r);
        }
        // With a fixed kind no hall or kitchen is chosen.
        if (only != null) return;
        // The hall is a room of this unit right behind or in front of a door.
        Room hall = null;
        // The hall is a room of this unit touching a door cell straight through the door, inside
        // or outside; the first door in doors with such a room decides, because the inner loop
        // stops once hall is set.
        for (Door d : doors) {
            int c = at(d.x, d.z);
            for (int dir = 0; dir < 4 && hall == null && c >= 0; dir++) {
                int n = step(c, dir);
                if (n >= 0 && roomOf[1][n] >= 0 && made.contains(rooms.get(roomOf[1][n]))
                        && (dir == (d.facing + 2) % 4 || dir == d.facing)) {
                    hall = rooms.get(roomOf[1][n]);
                }
            }
        }
        // A single room makes the unit a studio.
        if (made.size() == 1) { made.get(0).kind = Kind.STUDIO; return; }
        java.util.List<Room> rest = new java.util.ArrayList<>(made);
        if (hall == null) hall = made.get(0);
        rest.remove(hall);
        // Other rooms are sorted largest first, lower id first on equal size.
        rest.sort((p, q) -> q.size() != p.size() ? q.size() - p.size() : p.id - q.id);
        // Two rooms: the hall room is the kitchen, the other a bedroom.
        if (made.size() == 2) {
            hall.kind = Kind.KITCHEN;
            rest.get(0).kind = Kind.BED;
            return;
        }
        // Four or more rooms keep a real hall and give the next room the kitchen; three use the
        // hall room as kitchen. The largest other room is the living room.
        hall.kind = made.size() >= 4 ? Kind.HALL : Kind.KITCHEN;
        rest.get(0).kind = Kind.LIVING;
        int next = 1;
        if (hall.kind != Kind.KITCHEN && next < rest.size()) rest.get(next++).kind = Kind.KITCHEN;
        Room smallest = rest.get(rest.size() - 1);
        // A bath is chosen only when at least two rooms remain unassigned and the smallest has 12
        // cells or fewer. Hall plus rooms of 28, 20, 15 and 9: 28 living, 20 kitchen, 9 bath, 15
        // bedroom.
        if (rest.size() - next >= 2 && smallest.size() <= 12) smallest.kind = Kind.BATH;
        // The remaining rooms are bedrooms.
        for (int i = next; i < rest.size(); i++) if (rest.get(i).kind != Kind.BATH) rest.get(i).kind = Kind.BED;
    }

    /** Cuts along the longer axis near the middle until the parts fit
     *  roomMax; every cut becomes a wall with doors. */
    private void divide(java.util.List<Integer> region, int roomMax, java.util.List<java.util.List<Integer>> out, java.util.List<Integer> walls) {
        // Regions within roomMax become one room; regions under 5 cells along their longer axis
        // stay whole whatever their size.
        if (region.size() <= roomMax) { out.add(region); return; }
        int[] box = box(region);
        int ex = box[2] - box[0] + 1;
        int ez = box[3] - box[1] + 1;
        boolean alongX = ex >= ez;
        int lo = alongX ? box[0] : box[1];
        int len = alongX ? ex : ez;
        if (len < 5) { out.add(region); return; }
        // Offsets try the middle, then 1, 2 and 3 cells either side.
        for (int off : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            int cut = lo + len / 2 + off;
            // Each side of the cut must span ROOM_MIN_SIDE columns or rows of the box; with lo 0
            // and len 5, cut 2 leaves 2 and 2 and is allowed, cut 1 is skipped.
            if (cut - lo < ROOM_MIN_SIDE || lo + len - 1 - cut < ROOM_MIN_SIDE) continue;
            java.util.List<Integer> rest = new java.util.ArrayList<>();
            java.util.List<Integer> line = new java.util.ArrayList<>();
            for (int c : region) {
                int v = alongX ? c % w : c / w;
                (v == cut ? line : rest).add(c);
            }
            java.util.List<java.util.List<Integer>> parts = components(rest);
            boolean ok = parts.size() >= 2;
            for (java.util.List<Integer> p : parts) ok &= p.size() >= ROOM_MIN;
            // The cut may not run next to a door.
            for (int c : line) for (int d = 0; d < 4 && ok; d++) {
                // Neighbour indices are turned back into world coordinates for doorAt; an off-grid
                // neighbour holds no door.
                int n = step(c, d);
                ok &= n < 0 || doorAt.get(cellKey(x0 + n % w, z0 + n / w)) == null;
            }
            if (!ok) continue;
            for (int c : line) set(c, WALL);
            walls.addAll(line);
            // Parts are divided further before doorsIn runs, so its check for floor on both sides
            // already sees the sub-cuts' walls.
            for (java.util.List<Integer> part : parts) divide(part, roomMax, out, walls);
            doorsIn(line, alongX);
            return;
        }
        out.add(region);
    }

    /** Puts one door into each stretch of the cut that has floor on both
     *  sides, preferring a framed cell near the stretch's middle. */
    private void doorsIn(java.util.List<Integer> line, boolean alongX) {
        // A column cut (alongX) is crossed east-west, a row cut north-south.
        int across = alongX ? 1 : 2;         // dir of travel across the cut
        int back = (across + 2) % 4;
        java.util.List<Integer> sorted = new java.util.ArrayList<>(line);
        sorted.sort(null);
        // Consecutive cells of one column differ by w in index, of one row by 1.
        int along = alongX ? this.w : 1;
        java.util.List<Integer> stretch = new java.util.ArrayList<>();
        // The extra pass with c = -1 closes the last stretch.
        for (int i = 0; i <= sorted.size(); i++) {
            int c = i < sorted.size() ? sorted.get(i) : -1;
            // A line cell is a door candidate only with upper-layer floor on both sides of the
            // cut.
            boolean open = c >= 0 && isFloor(step(c, across)) && isFloor(step(c, back));
            boolean joined = !stretch.isEmpty() && c == stretch.get(stretch.size() - 1) + along;
            // A stretch ends at a cell that is no candidate or not next to the previous one, and
            // then gets exactly one door.
            if (!stretch.isEmpty() && (!open || !joined)) {
                int mid = stretch.size() / 2;
                int door = stretch.get(mid);
                // Searches outward from the middle, lower side first, for a cell framed across the
                // passage, else keeps the middle; a stretch of 5 checks indices 2, 1, 3, 0, 4.
                for (int k = 0; k <= stretch.size(); k++) {
                    int a = mid - k, b = mid + k;
                    if (a >= 0 && framed(stretch.get(a), across)) { door = stretch.get(a); break; }
                    if (b < stretch.size() && framed(stretch.get(b), across)) { door = stretch.get(b); break; }
                }
                addDoor(door, across, 3, false);
                stretch.clear();
            }
            if (open) stretch.add(c);
        }
    }

    /**
     * Reads layer 1, so shop changes on the ground layer do not count here.
     */
    private boolean isFloor(int c) { return c >= 0 && code[1][c] == ROOM; }

    /** Joins unreached floor to reached floor by doors, upper layer first;
     *  failing that, gives it an entrance (and a ladder) of its own. */
    private void connectAll(int front) {
        // The upper layer, where there is one, is joined first, because ladder() calls made while
        // giving ground-floor parts their own entrance add upper-layer starting points.
        for (int layer = plan.floors > 1 ? 1 : 0; layer >= 0; layer--) {
            // At most 64 rounds per layer; each round recomputes reachability from scratch and
            // adds one door, or an entrance and ladder.
            for (int guard = 0; guard < 64; guard++) {
                boolean[] reached = reachedCells(layer);
                java.util.List<Integer> left = new java.util.ArrayList<>();
                // Unreached floor means ROOM or LANDING cells on this layer the fill did not
                // touch.
                for (int c = 0; c < w * h; c++) if (!reached[c] && (code[layer][c] == ROOM || code[layer][c] == LANDING)) left.add(c);
                if (left.isEmpty()) break;
                // First choice: join an unreached block to something reached.
                boolean joined = false;
                for (java.util.List<Integer> part : components(left)) {
                    if (joinToReached(part, layer, reached)) { joined = true; break; }
                }
                if (joined) continue;
                // Last resort: an entrance of its own.
                java.util.List<Integer> part = components(left).get(0);
                int before = doors.size();
                entranceFor(part, front, 1);
                if (plan.floors > 1) ladder(part);
                // Ends this layer when no entrance could be cut, even with floor still unreached.
                if (doors.size() == before) break; // nowhere to put a door
            }
        }
    }

    /** Cells reachable from landings, ladders (upper layer) and entrances
     *  (ground layer). */
    private boolean[] reachedCells(int layer) {
        // Upper-layer doors are looked up as floor 1, which stands for every upper floor.
        int floor = layer == 0 ? 0 : 1;
        boolean[] seen = new boolean[w * h];
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        for (int c = 0; c < w * h; c++) {
            // Seeds are the layer's landing cells and, on the upper layer, every ladder cell.
            if (code[layer][c] == LANDING || (ladders.containsKey(c) && layer == 1)) {
                seen[c] = true;
                queue.add(c);
            }
        }
        // On the ground layer the cell inside each ground-floor entrance is a seed too.
        if (layer == 0) {
            for (Door d : doors) if (d.entrance && d.on(0)) {
                int c = at(d.x, d.z), in = c < 0 ? -1 : step(c, (d.facing + 2) % 4);
                if (in >= 0 && !seen[in]) { seen[in] = true; queue.add(in); }
            }
        }
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int d = 0; d < 4; d++) {
                int n = step(c, d);
                if (n < 0 || seen[n]) continue;
                byte v = code[layer][n];
                if (v == ROOM || v == LANDING) {
                    seen[n] = true;
                    queue.add(n);
                    continue;
                }
                // A door in a wall leads on to the floor beyond it.
                if (v != WALL || doorAt(x0 + n % w, z0 + n / w, floor) == null) continue;
                // A door in a wall is crossed straight through in the same direction; the door
                // cell and the cell beyond are both marked seen.
                int beyond = step(n, d);
                if (beyond >= 0 && !seen[beyond] && (code[layer][beyond] == ROOM || code[layer][beyond] == LANDING)) {
                    seen[n] = true;
                    seen[beyond] = true;
                    queue.add(beyond);
                }
            }
        }
        return seen;
    }

    /** Cuts one door from an unreached block to a reached neighbour on
     *  the same layer. */
    private boolean joinToReached(java.util.List<Integer> part, int layer, boolean[] reached) {
        // Candidates are wall cells between this part and reached floor that hold no door yet.
        int fallback = -1, fallbackDir = 0;
        for (int c : part) for (int d = 0; d < 4; d++) {
            int wall = step(c, d), beyond = wall < 0 ? -1 : step(wall, d);
            if (beyond < 0 || code[layer][wall] != WALL || !reached[beyond]
                    || (code[layer][beyond] != ROOM && code[layer][beyond] != LANDING)
                    || doorAt.containsKey(cellKey(x0 + wall % w, z0 + wall / w))) continue;
            // A framed candidate wins at once; upper-layer doors open on both floors (mask 3),
            // ground-layer doors only on the ground floor (mask 1).
            if (framed(wall, d)) {
                addDoor(wall, d, layer == 1 ? 3 : 1, false);
                return true;
            }
            // Remembers the first unframed candidate in scan order.
            if (fallback < 0) { fallback = wall; fallbackDir = d; }
        }
        // No framed wall cell: use the first unframed one.
        if (fallback >= 0) {
            addDoor(fallback, fallbackDir, layer == 1 ? 3 : 1, false);
            return true;
        }
        return false;
    }

    /** Turns the shell-touching unit nearest each shop into a ground-floor
     *  shop room with its own entrance. */
    private void shops(java.util.List<java.util.List<Integer>> allUnits, int[] ids, int front) {
        java.util.Set<Integer> taken = new java.util.HashSet<>();
        // Each shop takes one unit; units already taken or not touching the shell are skipped.
        for (BuildingPlan.Shop shop : plan.shops) {
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int u = 0; u < allUnits.size(); u++) {
                if (taken.contains(u) || !touchesShell(allUnits.get(u))) continue;
                for (int c : allUnits.get(u)) {
                    // A unit's distance is that of its nearest cell to the shop point in world
                    // coordinates; strict < keeps the earlier unit on ties.
                    double d = Math.hypot(x0 + c % w - shop.x(), z0 + c / w - shop.z());
                    if (d < bestDist) { bestDist = d; best = u; }
                }
            }
            if (best < 0) continue;
            taken.add(best);
            java.util.List<Integer> unit = allUnits.get(best);
            java.util.Set<Integer> mine = new java.util.HashSet<>(unit);
            // The shop room gets a new unit id of its own.
            Room r = newRoom(Kind.SHOP, units++);
            r.trade = shop.trade();
            r.name = shop.name();
            // The shop takes over the unit's ground floor.
            for (int c : unit) roomOf[0][c] = -1;
            // The unit's inner walls become shop floor on the ground floor.
            java.util.List<Integer> walls = unitWalls.getOrDefault(ids[best], java.util.List.of());
            // Adding the walls to mine makes doors in them count as inside the shop below.
            mine.addAll(walls);
            // Only code[0] changes, so the walls stay on upper floors.
            for (int c : walls) code[0][c] = ROOM;
            for (int c : unit) {
                // Claims with mask 1, so the flat's rooms keep the upper layer while the shop
                // takes the ground layer.
                if (code[1][c] != ROOM && !walls.contains(c)) continue;
                claim(r, c, 1);
            }
            // Doors leading only within the shop (or onto a landing) stay
            // on the upper floor only.
            for (int i = 0; i < doors.size(); i++) {
                Door d = doors.get(i);
                int c = at(d.x, d.z);
                if (c < 0 || d.entrance) continue;
                // a and b are the cells on both sides of the door along its facing.
                int a = step(c, d.facing), b = step(c, (d.facing + 2) % 4);
                boolean ownSide = (a >= 0 && mine.contains(a)) || (b >= 0 && mine.contains(b));
                // A landing on the far side does not count as outside the shop, so doors from the
                // shop onto a landing lose their ground-floor bit too.
                boolean otherSide = (a >= 0 && !mine.contains(a) && code[1][a] != LANDING)
                        || (b >= 0 && !mine.contains(b) && code[1][b] != LANDING);
                if (ownSide && !otherSide) {
                    // Masking with 2 keeps the door on upper floors only; list and map are updated
                    // together so doors and doorAt agree.
                    Door upper = new Door(d.x, d.z, d.facing, d.layers & 2, false);
                    doors.set(i, upper);
                    doorAt.put(cellKey(d.x, d.z), upper);
                }
            }
            // The shop then gets its own entrance, front side preferred.
            entranceFor(unit, front, 1);
        }
    }

    private boolean touchesShell(java.util.List<Integer> unit) {
        // Reads layer 1; off-grid neighbours do not count.
        for (int c : unit) for (int d = 0; d < 4; d++) {
            int n = step(c, d);
            if (n >= 0 && code[1][n] == SHELL) return true;
        }
        return false;
    }

    /** Ladder against the shell on a cell that is floor on both layers and
     *  not near a door. */
    private void ladder(java.util.List<Integer> floor) {
        // Scans cells in list order and directions 0..3; the first cell beside shell that is floor
        // on both layers and not near a door on floor 0 or 1 gets the ladder, and a call adds at
        // most one.
        for (int c : floor) for (int d = 0; d < 4; d++) {
            int n = step(c, d);
            if (n < 0 || code[1][n] != SHELL) continue;
            if (code[0][c] != ROOM || code[1][c] != ROOM || nearDoor(x0 + c % w, z0 + c / w, 0)
                    || nearDoor(x0 + c % w, z0 + c / w, 1)) continue;
            // Stores the direction from the ladder cell toward the shell.
            ladders.put(c, d);
            return;
        }
    }

    private Room newRoom(Kind kind, int unit) {
        // ids follow list positions, so rooms.get(id) returns the room.
        Room r = new Room(rooms.size(), kind, unit);
        rooms.add(r);
        return r;
    }

    /** Claims a cell for the room on the layers in the mask (1 ground, 2 upper). */
    private void claim(Room r, int c, int layers) {
        // Mask 1 sets the ground layer, 2 the upper and 3 both; the cell joins the room's list
        // whatever the mask.
        if ((layers & 1) != 0) roomOf[0][c] = r.id;
        if ((layers & 2) != 0) roomOf[1][c] = r.id;
        r.cells.add(c);
    }

    /** {minX, minZ, maxX, maxZ} of local cells. */
    private int[] box(java.util.List<Integer> region) {
        // An empty region leaves MAX_VALUE and MIN_VALUE in the box.
        int i0 = Integer.MAX_VALUE, j0 = Integer.MAX_VALUE, i1 = Integer.MIN_VALUE, j1 = Integer.MIN_VALUE;
        for (int c : region) {
            i0 = Math.min(i0, c % w);
            i1 = Math.max(i1, c % w);
            j0 = Math.min(j0, c / w);
            j1 = Math.max(j1, c / w);
        }
        return new int[] {i0, j0, i1, j1};
    }

    /** 4-connected. */
    private java.util.List<java.util.List<Integer>> components(java.util.List<Integer> cells) {
        // A TreeSet hands out the lowest remaining index as each fill's start, so parts come out
        // ordered by their lowest cell.
        java.util.Set<Integer> left = new java.util.TreeSet<>(cells);
        java.util.List<java.util.List<Integer>> out = new java.util.ArrayList<>();
        while (!left.isEmpty()) {
            int start = left.iterator().next();
            left.remove(start);
            java.util.List<Integer> part = new java.util.ArrayList<>();
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int c = queue.poll();
                part.add(c);
                for (int d = 0; d < 4; d++) {
                    int n = step(c, d);
                    if (n >= 0 && left.remove(n)) queue.add(n);
                }
            }
            // Cells inside each part are sorted too, fixing the scan order of later passes.
            part.sort(null);
            out.add(part);
        }
        return out;
    }

    /**
     * Sorts the room's usable cells into wall spots and middle cells, picks items by room kind and
     * a per-room roll, then places them so blocking items never split the room's free floor.
     */
    private Map<Integer, Placed> furnish(Room room, int floor) {
        int layer = layer(floor);
        Map<Integer, Placed> out = new HashMap<>();
        java.util.List<int[]> wallSpots = new java.util.ArrayList<>();
        java.util.List<Integer> middle = new java.util.ArrayList<>();
        for (int c : room.cells) {
            // Skips cells the room holds only on the other layer, such as a shop's cells on upper
            // floors.
            if (roomOf[layer][c] != room.id) continue;
            byte v = code[layer][c];
            if (v != ROOM && v != LANDING) continue;
            int x = x0 + c % w, z = z0 + c / w;
            // Cells by doors and ladder cells stay empty.
            if (nearDoor(x, z, floor) || ladders.containsKey(c)) continue;
            int side = -1;
            // A wall spot has a side neighbour that is wall or shell without a door on this floor;
            // the first such direction in order 0..3 is the wall it backs onto, and off-grid
            // counts as shell.
            for (int d = 0; d < 4 && side < 0; d++) {
                int n = step(c, d);
                byte nv = n < 0 ? SHELL : code[layer][n];
                if ((nv == WALL || nv == SHELL) && doorAt(x0 + n % w, z0 + n / w, floor) == null) side = d;
            }
            if (side >= 0) wallSpots.add(new int[] {c, side});
            else middle.add(c);
        }
        // Deterministic shuffles: hash-ordered spots and middles.
        wallSpots.sort((p, q) -> Double.compare(plan.hash(p[0], floor, room.id, 31), plan.hash(q[0], floor, room.id, 31)));
        // Middle cells get their own hash order, with a salt different from the wall spots'.
        middle.sort((p, q) -> Double.compare(plan.hash(p, floor, room.id, 32), plan.hash(q, floor, room.id, 32)));
        // One roll per room and floor picks optional items; a bedroom with roll 0.7 gets bed,
        // flower and bookshelf but no chest.
        double roll = plan.hash(room.id, floor, 0, 33);
        java.util.List<Item> want = new java.util.ArrayList<>();
        switch (room.kind) {
            case BED -> {
                want.add(Item.BED);
                if (roll < 0.08) want.add(Item.CHEST);
                want.add(Item.FLOWER);
                if (roll > 0.6) want.add(Item.BOOKSHELF);
            }
            case LIVING -> {
                want.add(Item.BOOKSHELF);
                want.add(Item.FLOWER);
                if (roll < 0.6) want.add(Item.BOOKSHELF);
                if (roll < 0.35) want.add(Item.JOB);
                if (roll > 0.95) want.add(Item.CHEST);
            }
            case KITCHEN -> {
                if (roll < 0.3) want.add(roll < 0.15 ? Item.FURNACE : Item.SMOKER);
                want.add(Item.CAULDRON);
                want.add(Item.CRAFTING);
                if (roll > 0.65) want.add(Item.BARREL);
            }
            case BATH -> want.add(Item.CAULDRON);
            case STUDIO -> {
                want.add(Item.BED);
                want.add(roll < 0.3 ? Item.FURNACE : Item.CAULDRON);
                want.add(Item.CRAFTING);
                if (roll > 0.7) want.add(Item.BARREL);
            }
            case OFFICE -> {
                want.add(Item.BOOKSHELF);
                if (roll < 0.15) want.add(Item.BARREL);
                if (roll < 0.4) want.add(Item.JOB);
            }
            // Shops stock a third of their wall spots, at least two items: 10 spots give 3, 4
            // spots give 2.
            case SHOP -> {
                want.add(Item.JOB);
                for (int i = 0; i < Math.max(2, wallSpots.size() / 3); i++) want.add(Item.STOCK);
            }
            // Church halls get altar and chest; others a job block plus stock, or crates for a
            // hall without trade, for a quarter of the wall spots.
            case HALLROOM -> {
                if (room.trade == BuildingPlan.Trade.CHURCH) {
                    want.add(Item.ALTAR);
                    want.add(Item.CHEST);
                } else {
                    want.add(Item.JOB);
                    for (int i = 0; i < wallSpots.size() / 4; i++)
                        want.add(room.trade == null ? Item.CRATE : Item.STOCK);
                }
            }
            case HALL -> {
                if (roll < 0.5) want.add(Item.FLOWER);
            }
            case LANDING, STORE -> {
            }
        }
        // used holds occupied cells; blocked holds cells that take away free floor.
        java.util.Set<Integer> used = new java.util.HashSet<>();
        // Blocking furniture may not cut the room's free floor apart.
        java.util.Set<Integer> blocked = new java.util.HashSet<>();
        // Walk labels the free floor once, before anything is placed.
        Walk walk = new Walk(room, layer, blocked);
        // stocked marks that the first stock item is placed.
        boolean stocked = false;
        for (Item item : want) {
            // Each item takes the first unused wall spot in hash order that suits it; an item with
            // no such spot is dropped.
            for (int[] spot : wallSpots) {
                int c = spot[0];
                if (used.contains(c)) continue;
                // away points from the wall into the room and is the item's facing.
                int away = (spot[1] + 2) % 4;
                // A bed also needs a foot cell one step into the room that is unused, of this
                // room, plain floor and not near a door.
                int foot = item == Item.BED ? step(c, away) : -1;
                if (item == Item.BED && (foot < 0 || used.contains(foot)
                        || roomOf[layer][foot] != room.id || code[layer][foot] != ROOM
                        || nearDoor(x0 + foot % w, z0 + foot / w, floor))) continue;
                // Blocking items, both bed cells together, are only placed if the free floor stays
                // connected.
                if (blocks(item) && !keepsWay(room, layer, blocked, c, foot, walk)) continue;
                if (blocks(item)) { blocked.add(c); if (foot >= 0) blocked.add(foot); }
                if (item == Item.BED) {
                    used.add(foot);
                    // The foot cell faces the wall and carries roll -1 minus a hash; the head goes
                    // on the wall spot itself.
                    out.put(foot, new Placed(Item.BED, spot[1], -1.0 - plan.hash(c, floor, 7, 34)));
                }
                used.add(c);
                // The first stock item gets look 0.
                double look = item == Item.STOCK && !stocked ? 0 : plan.hash(c, floor, 7, 34);
                stocked |= item == Item.STOCK;
                out.put(c, new Placed(item, away, look));
                break;
            }
        }
        Item centre = switch (room.kind) {
            case LIVING, BED -> Item.RUG;
            case KITCHEN, OFFICE -> Item.TABLE;
            default -> null;
        };
        // A table takes the first middle cell in hash order if unused and not splitting the floor;
        // rugs fill every free middle cell and never block.
        if (centre == Item.TABLE && !middle.isEmpty()) {
            int c = middle.get(0);
            if (!used.contains(c) && keepsWay(room, layer, blocked, c, -1, walk)) {
                blocked.add(c);
                out.put(c, new Placed(Item.TABLE, 0, roll));
            }
        } else if (centre == Item.RUG) {
            for (int c : middle) if (!used.contains(c) && !out.containsKey(c))
                out.put(c, new Placed(Item.RUG, 0, roll));
        }
        // Rows of furniture on the free middle of halls and large shops.
        if (room.kind == Kind.HALLROOM || (room.kind == Kind.SHOP && room.size() >= 40)) {
            // A room without trade is treated as GENERAL, which falls to the default branch:
            // crates for a trade-less hall, stock otherwise.
            Item rowItem = switch (room.trade == null ? BuildingPlan.Trade.GENERAL : room.trade) {
                case CHURCH -> Item.PEW;
                case SCHOOL, OFFICE, FOOD -> Item.TABLE;
                case LIBRARY, BOOKS -> Item.BOOKSHELF;
                default -> room.kind == Kind.HALLROOM && room.trade == null ? Item.CRATE : Item.STOCK;
            };
            java.util.List<Integer> rows = new java.util.ArrayList<>();
            for (int c : middle) {
                if (used.contains(c)) continue;
                int x = x0 + c % w, z = z0 + c / w;
                // Church pews fill every other z row and leave out every fourth x column; other
                // rows sit on every third x column with a gap every sixth z. x 3, z 7 is a row
                // cell; x 3, z 6 is not.
                boolean row = room.trade == BuildingPlan.Trade.CHURCH
                        ? Math.floorMod(z + x / 1000, 2) == 0 && Math.floorMod(x, 4) != 0
                        : Math.floorMod(x, 3) == 0 && Math.floorMod(z, 6) != 0;
                // Row cells need all four neighbours in the room on this layer.
                if (row && openAround(c, layer, room.id)) rows.add(c);
            }
            // Place all rows at once if the floor stays one piece; otherwise
            // check them one by one.
            boolean all = false;
            // One flood fill tests all rows together when the floor started as one piece; if that
            // fails, rows are tried one at a time in index order.
            if (blocks(rowItem) && walk.whole && !rows.isEmpty()) {
                blocked.addAll(rows);
                all = keepsWay(room, layer, blocked, -1, -1);
                if (!all) { blocked.removeAll(rows); Collections.sort(rows); }
            }
            for (int c : rows) {
                if (blocks(rowItem) && !all) {
                    if (!keepsWay(room, layer, blocked, c, -1, walk)) continue;
                    blocked.add(c);
                }
                // Rows face the plan's front: the first door's facing, or 2.
                out.put(c, new Placed(rowItem, plan.doors.isEmpty() ? 2 : plan.doors.get(0)[2],
                        plan.hash(c, floor, 9, 35)));
            }
        }
        return out;
    }

    /**
     * Rugs, flowers and pews never enter blocked, so they never count against the free floor.
     */
    private static boolean blocks(Item item) {
        return item != Item.RUG && item != Item.FLOWER && item != Item.PEW;
    }

    /** Free floor pieces of a room, labelled once per furnish pass. */
    private final class Walk {
        /**
         * True when the free floor is one piece; set at construction and again when keepsWay finds
         * the floor whole.
         */
        boolean whole;
        /**
         * piece maps each free cell to its label; sizes gives each label's cell count at
         * construction.
         */
        final Map<Integer, Integer> piece = new HashMap<>();
        final java.util.List<Integer> sizes = new java.util.ArrayList<>();

        /**
         * Flood-fills from each unlabelled free cell; blocked is still empty when furnish() builds
         * this.
         */
        Walk(Room room, int layer, java.util.Set<Integer> blocked) {
            for (int c : room.cells) {
                if (piece.containsKey(c) || !free(room, layer, blocked, c, -1, -1)) continue;
                int label = sizes.size(), size = 0;
                java.util.ArrayDeque<Integer> queue =
                        new java.util.ArrayDeque<>(java.util.List.of(c));
                piece.put(c, label);
                while (!queue.isEmpty()) {
                    int at = queue.poll();
                    size++;
                    for (int d = 0; d < 4; d++) {
                        int n = step(at, d);
                        if (n >= 0 && !piece.containsKey(n)
                                && free(room, layer, blocked, n, -1, -1)) {
                            piece.put(n, label);
                            queue.add(n);
                        }
                    }
                }
                sizes.add(size);
            }
            // A room with no free floor has no pieces and is not whole.
            whole = sizes.size() == 1;
        }
    }

    /**
     * Free means not one of the tentative cells a and b, not blocked, held by the room on this
     * layer, and floor or landing.
     */
    private boolean free(Room room, int layer, java.util.Set<Integer> blocked, int c, int a, int b) {
        return c != a && c != b && !blocked.contains(c) && roomOf[layer][c] == room.id
                && (code[layer][c] == ROOM || code[layer][c] == LANDING);
    }

    /**
     * Whether the room's free floor stays one piece once {@code a} (and
     * {@code b}, if set) are blocked.
     */
    private boolean keepsWay(Room room, int layer, java.util.Set<Integer> blocked, int a, int b, Walk walk) {
        // While the floor is one piece and every earlier block kept it so, blocking one cell whose
        // free ring forms one run cannot split it; otherwise, and for two cells, a full flood fill
        // decides.
        if (walk.whole) {
            // A cell whose free neighbours form one run cannot split the floor.
            return (b < 0 && joinedRound(room, layer, blocked, a))
                    || keepsWay(room, layer, blocked, a, b);
        }
        // More than one non-empty piece left: still split.
        int left = 0;
        // With the floor split at the start, each start-time piece less a and b is counted, and
        // two pieces still holding cells answer false without a flood fill.
        for (int label = 0; label < walk.sizes.size(); label++) {
            int size = walk.sizes.get(label) - (walk.piece.getOrDefault(a, -1) == label ? 1 : 0)
                    - (b >= 0 && walk.piece.getOrDefault(b, -1) == label ? 1 : 0);
            if (size > 0 && ++left > 1) return false;
        }
        // Settle it exactly; the floor may now be one piece.
        if (keepsWay(room, layer, blocked, a, b)) {
            // Once the exact check finds one piece, later calls take the quicker path.
            walk.whole = true;
            return true;
        }
        return false;
    }

    /**
     * The eight ring neighbours in order N, NE, E, SE, S, SW, W, NW with -z as north; even indices
     * are the side neighbours.
     */
    private static final int[] RING_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] RING_Z = {-1, -1, 0, 1, 1, 1, 0, -1};

    /** Whether the free cells of the ring around c form exactly one run
     *  touching a side neighbour. */
    private boolean joinedRound(Room room, int layer, java.util.Set<Integer> blocked, int c) {
        // Ring cells off the grid count as not free.
        int cx = c % w, cz = c / w;
        boolean[] free = new boolean[8];
        for (int i = 0; i < 8; i++) {
            int x = cx + RING_X[i], z = cz + RING_Z[i];
            if (x >= 0 && z >= 0 && x < w && z < h) {
                int n = z * w + x;
                free[i] = !blocked.contains(n) && roomOf[layer][n] == room.id
                        && (code[layer][n] == ROOM || code[layer][n] == LANDING);
            }
        }
        // Only runs that include a side neighbour count; neighbouring ring cells share a side, so
        // each run is one connected group around c.
        int runs = 0, start = -1;
        // Starting just after a non-free cell keeps a run from being split across the wrap from
        // index 7 to 0.
        for (int i = 0; i < 8; i++) if (!free[i]) { start = i; break; }
        if (start < 0) return true; // nothing blocked around it
        boolean inRun = false, runHasSide = false;
        // k reaches 8, so the loop ends on start, which is not free and closes the last run.
        for (int k = 1; k <= 8; k++) {
            int i = (start + k) % 8;
            if (free[i]) {
                inRun = true;
                // Even ring indices are the side neighbours.
                runHasSide |= i % 2 == 0;
            } else if (inRun) {
                runs += runHasSide ? 1 : 0;
                inRun = false;
                runHasSide = false;
            }
        }
        // A cell in a one-wide corridor has only north and south free, two runs, so false and
        // keepsWay falls back to the flood fill; a ring with no free cell gives no run and false
        // too.
        return runs == 1;
    }

    /** Flood fill: whether the free floor stays connected with a and b blocked. */
    private boolean keepsWay(Room room, int layer, java.util.Set<Integer> blocked, int a, int b) {
        // Counts free cells and takes the first in the room's list as flood start.
        int free = 0, start = -1;
        for (int c : room.cells) {
            if (roomOf[layer][c] != room.id || c == a || c == b || blocked.contains(c)) continue;
            byte v = code[layer][c];
            if (v != ROOM && v != LANDING) continue;
            free++;
            start = start < 0 ? c : start;
        }
        // A room with no free cell left counts as not keeping the way.
        if (start < 0) return false;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int d = 0; d < 4; d++) {
                int n = step(c, d);
                if (n < 0 || n == a || n == b || blocked.contains(n) || roomOf[layer][n] != room.id
                        || seen.contains(n)) continue;
                byte v = code[layer][n];
                if (v != ROOM && v != LANDING) continue;
                seen.add(n);
                queue.add(n);
            }
        }
        // Connected exactly when the fill reached every free cell.
        return seen.size() == free;
    }

    /** Whether all four neighbours belong to the room. */
    private boolean openAround(int c, int layer, int room) {
        // Off-grid neighbours fail, so row items never sit at the grid edge.
        for (int d = 0; d < 4; d++) {
            int n = step(c, d);
            if (n < 0 || roomOf[layer][n] != room) return false;
        }
        return true;
    }

}
