package se.valvafen.realearth.terrain;

import java.util.ArrayList;
import java.util.List;

import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.osm.OsmDetail;
import se.valvafen.realearth.osm.OsmWater;

/**
 * One building, as it is to be raised on the surface. A column's building is found through
 * {@link ChunkTerrain#buildingAt}. Roof type and colour come from the OSM tags when they are
 * there, from a guess when they are not.
 */
public final class BuildingPlan {

	/** The materials a town of each of these regions builds with. */
	public enum Style { PLAINS, TAIGA, SNOWY, DESERT, SAVANNA }

	/** What a building is for. Decides how tall it gets and what is in it. */
	public enum Use { HOUSE, FLATS, OFFICES, HALL, WAREHOUSE }

	/** The trade of a shop, or the kind of public building. */
	public enum Trade { BAKERY, GROCERY, BUTCHER, CLOTHES, BOOKS, HARDWARE, FOOD, PHARMACY, FLOWERS, GENERAL, OFFICE, CHURCH, LIBRARY, SCHOOL, MARKET }

	/** A named shop at a spot on the building. */
	public record Shop(int x, int z, Trade trade, String name) { }

	/** A raised part of the building, with its own height and roof. */
	record Raised(List<double[]> rings, double minMeters, double heightMeters, Detail detail) { }

	/** Roof shape, roof height in metres and colours from the tags; NaN and -1 where unknown. */
	record Detail(OsmDetail.Roof roof, double roofMeters, int roofColour, int colour) {
		/**
		 * Roof NONE, a NaN height and colours of -1 mark a part with no tags, so every caller's
		 * "is it mapped" check reads false.
		 */
		static final Detail NONE = new Detail(OsmDetail.Roof.NONE, Double.NaN, -1, -1);
	}

	/** A part rising above the main roof, with its own cap. */
	public record Tower(
			List<double[]> rings, int topY, int capRise, double halfDepth,
			OsmDetail.Roof roof, int roofColour,
			double minX, double minZ, double maxX, double maxZ) {
		/** The height of the tower's cap at a column; an untagged cap is pyramidal. */
		public double capHeight(int x, int z) {
			// An untagged tower would otherwise take the default branch of profile and rise only
			// one block per block of edge distance.
			var shape = roof == OsmDetail.Roof.NONE ? OsmDetail.Roof.PYRAMIDAL : roof;
			double edge = edgeDistance(x, z);
			// The edge distance stands in for the ridge distance as well, so a gabled cap falls
			// off toward every wall, not just the long ones.
			return profile(shape, capRise, edge, edge, halfDepth);
		}

		/** Whether the cap is a dome or an onion. */
		public boolean curved() {
			return roof == OsmDetail.Roof.DOME || roof == OsmDetail.Roof.ONION;
		}

		/**
		 * The bounding box is tested first so that most columns are turned away before the polygon
		 * walk; x + 1 > minX keeps a column whose cell only partly overlaps the box.
		 */
		public boolean contains(int x, int z) {
			return x + 1 > minX && x < maxX && z + 1 > minZ && z < maxZ
					&& BuildingPlan.contains(rings, x + 0.5, z + 0.5);
		}

		/**
		 * Measured from the column centre, like contains, so a column right against a wall reads
		 * 0.5 and not 0.
		 */
		public double edgeDistance(int x, int z) {
			double best = Double.MAX_VALUE;
			for (double[] r : rings) {
				int n = r.length / 2, j = n - 1;
				for (int i = 0; i < n; j = i++)
					best = Math.min(best, segment(x + 0.5, z + 0.5,
							r[j * 2], r[j * 2 + 1], r[i * 2], r[i * 2 + 1]));
			}
			return best;
		}
	}

	/** The tallest tower covering a column, or null. */
	public Tower towerAt(int x, int z) {
		// Ties keep the tower found first, since only a strictly higher topY replaces it.
		Tower best = null;
		for (Tower t : towers) {
			// A tower that cannot beat the best so far is skipped before its containment test.
			if (best != null && t.topY() <= best.topY()) continue;
			if (t.contains(x, z)) best = t;
		}
		return best;
	}


	public final long id;
	public final List<double[]> rings;
	public final double minX, minZ, maxX, maxZ;
	public final int floorY, floors, storey, roofRise;
	public final OsmDetail.Roof roof;
	public final int roofColour;
	private final double halfDepth, ridgeX, ridgeZ;
	public final Style style;
	public final int palette;
	public final int colour; //-1 = leave the material alone
	public final List<Tower> towers;
	/** Doors, each {x, z, value}; see {@link #doorAt}. */
	public final List<int[]> doors;
	/** What is in here, and what it looks like from the street, where the map names a shop. */
	public final Use use;
	public final Trade hall;
	public final List<Shop> shops;

	/**
	 * Volatile so that the double-checked lock in interior() publishes a fully built Interior to
	 * other threads.
	 */
	private volatile Interior interior;

	/** The interior, built lazily on first use. */
	public Interior interior() {
		Interior i = interior;
		// The second read inside the lock stops two threads that both saw null from building the
		// interior twice.
		if (i == null) synchronized (this) {
			i = interior;
			if (i == null) interior = i = Interior.of(this);
		}
		return i;
	}

	private final Projection projection;
	private final int tileX, tileY;

	/** The value of the door at a column, or -1 if there is none. */
	public int doorAt(int x, int z) {
		for (int[] d : doors)
			if (d[0] == x && d[1] == z) return d[2];
		return -1;
	}

	public boolean nearDoor(int x, int z) {
		// Manhattan distance, so within 2 covers a diamond of 13 columns around each door.
		for (int[] d : doors) if (Math.abs(x - d[0]) + Math.abs(z - d[1]) <= 2) return true;
		return false;
	}

	public int roofBaseY() {
		// Floors times storey gives the wall height, so roofBaseY is the first Y above the top
		// storey.
		return floorY + floors * storey;
	}

	/** Whether a column is inside the footprint and in this building's own tile. */
	public boolean contains(int x, int z) {
		return contains(rings, x + 0.5, z + 0.5) && ownTile(x, z);
	}

	/** Inside this tile's part. Without it the same footprint, sampled by two tiles, is raised twice. */
	private boolean ownTile(int x, int z) {
		// With no projection every column counts as this building's own, so nothing is clipped at
		// a tile seam.
		if (projection == null) return true;
		double lat = projection.latitudeAt(z + 0.5);
		double lon = Projection.wrapLongitude(
				projection.originLongitude() + projection.longitudeOffsetAt(x + 0.5, lat));
		// Each tile is 512 samples wide; the column centre, plus half a sample, is floored into a
		// tile index.
		double perTile = 512.0;
		// X wraps over 16384 tiles, so a footprint lying across the date line still matches its
		// tile; Y has no wrap.
		int tx = Math.floorMod((int) Math.floor(
				(Mercator.sampleX(lon) + 0.5) / perTile), 16384);
		int ty = (int) Math.floor(
				(Mercator.sampleY(lat) + 0.5) / perTile);
		return tx == tileX && ty == tileY;
	}

	/** Inside the footprint, by the even-odd rule over all rings. */
	static boolean contains(List<double[]> rings, double px, double pz) {
		boolean in = false;
		for (double[] r : rings) {
			int n = r.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double xi = r[i * 2], zi = r[i * 2 + 1], xj = r[j * 2], zj = r[j * 2 + 1];
				// A crossing counts only where the edge straddles pz, and then zj != zi, so the
				// division never sees zero.
				if ((zi > pz) != (zj > pz) && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) in = !in;
			}
		}
		return in;
	}

	/** The distance to the nearest outside wall, in blocks. */
	public double edgeDistance(int x, int z) {
		double px = x + 0.5, pz = z + 0.5, best = Double.MAX_VALUE;
		for (double[] r : rings) {
			int n = r.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++)
				best = Math.min(best, segment(px, pz, r[j * 2], r[j * 2 + 1], r[i * 2], r[i * 2 + 1]));
		}
		return best;
	}

	/** The height of the roof above its base at this column. */
	public double roofHeight(int x, int z) {
		return profile(roof, roofRise, edgeDistance(x, z), ridgeDistance(x, z), halfDepth);
	}

	public boolean curvedRoof() {
		return roof == OsmDetail.Roof.DOME || roof == OsmDetail.Roof.ONION || roof == OsmDetail.Roof.ROUND;
	}

	/** Roof height for a shape: ridged roofs rise with the distance from the long walls, the rest with the distance from any wall. */
	static double profile(OsmDetail.Roof roof, double rise, double edge, double ridge, double halfDepth) {
		// Half a block at least, so a sliver footprint does not divide by zero or give a
		// near-vertical curve.
		double r = Math.max(0.5, halfDepth);
		return switch (roof) {
			case GABLED, MANSARD, SKILLION -> Math.min(rise, ridge);
			case ROUND -> rise * quarter(Math.min(1, ridge / r));
			case DOME -> rise * quarter(Math.min(1, edge / r));
			case ONION -> {
				double u = Math.min(1, edge / r);
				// An onion curves up to 80% over the inner three quarters of its radius, then
				// climbs straight to full height at the centre.
				yield rise * (u < 0.75 ? 0.8 * quarter(u / 0.75) : 0.8 + 0.2 * (u - 0.75) / 0.25);
			}
			case PYRAMIDAL, CONE -> rise * Math.min(1, edge / r);
			// Flat and untagged roofs climb one block per block from any wall, up to the rise.
			default -> Math.min(rise, edge);
		};
	}

	/** A quarter circle: 0 at u = 0, 1 at u = 1. */
	private static double quarter(double u) {
		return Math.sqrt(Math.max(0, 1 - (1 - u) * (1 - u)));
	}

	/** The distance to the nearest wall parallel to the ridge, or the edge distance when there is none. */
	private double ridgeDistance(int x, int z) {
		double px = x + 0.5, pz = z + 0.5, best = Double.MAX_VALUE;
		for (double[] r : rings) {
			int n = r.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double dx = r[i * 2] - r[j * 2], dz = r[i * 2 + 1] - r[j * 2 + 1];
				double len = Math.hypot(dx, dz);
				// The cross product with the unit ridge is the wall's sideways drift; over 0.5 per
				// unit of length the wall is counted as not parallel.
				if (len <= 0 || Math.abs(dx * ridgeZ - dz * ridgeX) / len >= 0.5) continue; //not along the ridge
				best = Math.min(best, segment(px, pz, r[j * 2], r[j * 2 + 1], r[i * 2], r[i * 2 + 1]));
			}
		}
		// With no wall parallel to the ridge, the roof falls back to the edge distance and peaks
		// in the middle.
		return best == Double.MAX_VALUE ? edgeDistance(x, z) : best;
	}


	BuildingPlan(long id, List<double[]> rings, int floorY, int floors, int storey,
	             int roofRise, OsmDetail.Roof roof, int roofColour, Style style, int palette, int colour, List<Tower> towers, List<int[]> doors, Use use, Trade hall, List<Shop> shops,
	             Projection projection, int tileX, int tileY) {
		this.id = id;
		this.rings = rings;
		double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
		for (double[] r : rings) for (int i = 0; i < r.length; i += 2) {
			x0 = Math.min(x0, r[i]); x1 = Math.max(x1, r[i]);
			z0 = Math.min(z0, r[i + 1]); z1 = Math.max(z1, r[i + 1]);
		}
		this.minX = x0; this.minZ = z0; this.maxX = x1; this.maxZ = z1;
		this.floorY = floorY;
		this.floors = floors;
		this.storey = storey;
		this.roofRise = roofRise;
		this.roof = roof;
		this.roofColour = roofColour;
		this.halfDepth = halfDepth(rings);
		double[] ridge = longestWall(rings);
		this.ridgeX = ridge[0]; this.ridgeZ = ridge[1];
		this.style = style;
		this.palette = palette;
		this.colour = colour;
		this.towers = towers;
		this.doors = doors;
		this.use = use;
		this.hall = hall;
		this.shops = shops;
		this.projection = projection;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/** The long side of the outer ring, as a unit direction along it: the axis the ridge runs along. */
	private static double[] longestWall(List<double[]> rings) {
		double best = 0;
		double[] dir = {1, 0};
		// Only the first ring is read, so the outer ring must come first; an empty list throws.
		double[] r = rings.get(0);
		int n = r.length / 2;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double dx = r[i * 2] - r[j * 2], dz = r[i * 2 + 1] - r[j * 2 + 1], len = Math.hypot(dx, dz);
			if (len > best) { best = len; dir = new double[]{dx / len, dz / len}; }
		}
		return dir;
	}

	/** The distance from a point to a line piece, in whatever units the points are in. */
	static double segment(double px, double pz, double ax, double az, double bx, double bz) {
		double dx = bx - ax, dz = bz - az, len = dx * dx + dz * dz;
		double u = len > 0 ? Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len)) : 0;
		return Math.hypot(px - (ax + u * dx), pz - (az + u * dz));
	}

	/** A stable value in [0,1) for one spot on this building, so features are the same every time. */
	public double hash(int x, int y, int z, int salt) {
		// Each coordinate has its own odd multiplier, so neighbouring spots and salts scatter; the
		// shifts and multiply that follow mix high bits down.
		long h = id * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L
				+ z * 0x27D4EB2F165667C5L + salt * 0x94D049BB133111EBL;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		// The top 53 bits scaled by 2^-53 give a double in [0,1) with every value a double can
		// hold.
		return (h >>> 11) * 0x1.0p-53;
	}


	/** Outlines and tags -> one building, scaled to blocks at this latitude. */
	static BuildingPlan of(long id, List<double[]> rings, double floorMeters, double latitude,
	                       double heightMeters, int colour, Detail detail, List<Raised> raised,
	                       double area, TerrainField field, Style style, List<int[]> doors,
			double storeyMeters, int maxFloors, Use use, Trade hall, List<Shop> shops, int tileX, int tileY) {
		double perMeter = field.projection().blocksPerMeter(latitude);
		//at least five blocks a storey
		int storey = Math.max(5, (int) Math.ceil(storeyMeters * perMeter));
		// With no usable height, a footprint under 40 blocks² gets 3 metres (a shed), anything
		// else 6.
		double realHeight = !Double.isNaN(heightMeters) && heightMeters > 0
				? heightMeters : area < 40 ? 3 : 6;

		boolean roofMapped = detail.roof() != OsmDetail.Roof.NONE
				&& detail.roof() != OsmDetail.Roof.FLAT && !Double.isNaN(detail.roofMeters());
		// A mapped roof height comes off the wall height, but the walls keep at least 3 metres.
		double wallHeight = roofMapped ? Math.max(3, realHeight - detail.roofMeters()) : realHeight;

		//about three metres a storey, at most maxFloors
		int floors = Math.max(1, Math.min(maxFloors, (int) Math.round(wallHeight / 3)));
		if (use == Use.WAREHOUSE || hall == Trade.CHURCH) {
			//a shed or a church is one high room
			floors = 1;
			// The one room is as tall as the walls, up to 16 blocks, and never lower than a normal
			// storey.
			storey = Math.max(storey, Math.min(16, (int) Math.round(wallHeight * perMeter)));
		}
		// One below the ground height, so the floor sits in the surface and leaves no gap over
		// sloped terrain.
		int floorY = (int) Math.round(field.toY(floorMeters, latitude)) - 1;
		//keep the whole building inside the worldgen's Y cap instead of letting it clip the ceiling
		while (floors > 1 && floorY + floors * storey + 8 > VerticalScale.MAX_Y) floors--;

		//pitched roofs only on low, narrow buildings outside the desert
		double halfDepth = halfDepth(rings);
		// Below 2 or above 15 blocks of half depth, a pitched roof would be too thin to show or
		// too tall for the walls.
		boolean pitched = style != Style.DESERT && floors <= 6 && halfDepth <= 15 && halfDepth >= 2;
		int rise = pitched ? (int) Math.max(2, Math.min(8, Math.floor(halfDepth))) : 0;
		//a roof mapped in metres is scaled by the same stretch as the walls
		double stretch = floors * storey / wallHeight;
		OsmDetail.Roof roof = detail.roof();
		if (roof == OsmDetail.Roof.FLAT) rise = 0;
		else if (roof != OsmDetail.Roof.NONE) rise = roofRise(roof, detail.roofMeters() * stretch, halfDepth, rise);

		//keep the roof under the Y cap
		rise = Math.max(0, Math.min(rise, 2029 - (floorY + floors * storey)));

		// Eight bits of the id choose the palette, so one building always gets the same one.
		int palette = (int) ((id >>> 7) & 0xFF);
		int wallColour = colour != -1 ? colour : detail.colour();

		//towers, kept only where they stand at least two blocks above the roof of the body
		int roofTop = floorY + floors * storey + rise;
		List<Tower> towers = new ArrayList<>();
		for (Raised r : raised) {
			int top = Math.min(2027, floorY + (int) Math.round(r.heightMeters() * stretch));
			// A part that does not clear the main roof by two blocks would hide inside it, so it
			// is dropped.
			if (top < roofTop + 2) continue;
			//a tower has its own roof shape and colour
			double depth = halfDepth(r.rings());
			Detail d = r.detail();
			int cap;
			if (d.roof() == OsmDetail.Roof.FLAT) cap = 0;
			else if (d.roof() != OsmDetail.Roof.NONE)
				cap = Math.min(roofRise(d.roof(), d.roofMeters() * stretch, depth, (int) Math.round(depth)),
						top - roofTop - 1);
			else cap = depth <= 4 ? (int) Math.max(2, Math.min(12, Math.min(depth * 3, (top - roofTop) / 2.0))) : 0;
			double tx0 = Double.MAX_VALUE, tz0 = Double.MAX_VALUE, tx1 = -Double.MAX_VALUE, tz1 = -Double.MAX_VALUE;
			for (double[] ring : r.rings()) for (int i = 0; i < ring.length; i += 2) {
				tx0 = Math.min(tx0, ring[i]); tx1 = Math.max(tx1, ring[i]);
				tz0 = Math.min(tz0, ring[i + 1]); tz1 = Math.max(tz1, ring[i + 1]);
			}
			// A negative cap from the clamp above comes out as no cap.
			towers.add(new Tower(r.rings(), top, Math.max(0, cap), depth,
					d.roof(), d.roofColour(), tx0, tz0, tx1, tz1));
		}

		return new BuildingPlan(id, rings, floorY, floors, storey,
				rise, roof, detail.roofColour(), style, palette, wallColour, List.copyOf(towers),
				doors, use, hall, shops, field.projection(), tileX, tileY);
	}

	/**
	 * Blocks of roof rise from the mapped height, or a default for the shape when none is given,
	 * kept within what the footprint allows.
	 */
	private static int roofRise(OsmDetail.Roof roof, double blocks, double halfDepth, int usual) {
		//the tallest a shape may be for its width
		double steepest = switch (roof) {
			case DOME -> Math.min(32, 1.3 * halfDepth);
			case ONION -> Math.min(36, 2.0 * halfDepth);
			case PYRAMIDAL, CONE -> Math.min(32, 2.5 * halfDepth);
			default -> Math.min(16, 1.5 * halfDepth);
		};
		//the rise when no height is mapped: a cone is taller than a gable
		double fallback = switch (roof) {
			case CONE -> halfDepth * 2;
			case PYRAMIDAL -> halfDepth;
			case DOME -> halfDepth;
			case ONION -> halfDepth * 1.6;
			default -> Math.max(2, Math.min(8, usual > 0 ? usual : Math.floor(halfDepth)));
		};
		double rise = !Double.isNaN(blocks) && blocks > 0 ? blocks : fallback;
		// Always at least one block, even when the footprint's steepest allowed rise is less.
		return (int) Math.max(1, Math.round(Math.min(steepest, rise)));
	}

	/** The largest distance from a point inside the footprint to its nearest wall, in blocks. */
	private static double halfDepth(List<double[]> rings) {
		double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
		for (double[] r : rings) for (int i = 0; i < r.length; i += 2) {
			x0 = Math.min(x0, r[i]);
			x1 = Math.max(x1, r[i]);
			z0 = Math.min(z0, r[i + 1]);
			z1 = Math.max(z1, r[i + 1]);
		}
		//sample the footprint rather than measure one side: an L-plan has no line through its middle
		double step = Math.max(1, Math.sqrt((x1 - x0) * (z1 - z0) / 400));
		double best = 0;
		for (double z = z0 + step / 2; z < z1; z += step)
			for (double x = x0 + step / 2; x < x1; x += step) {
				if (!contains(rings, x, z)) continue;
				//how far inside the nearest outside wall
				double d = Double.MAX_VALUE;
				for (double[] r : rings) {
					int n = r.length / 2;
					for (int i = 0, j = n - 1; i < n; j = i++)
						d = Math.min(d, segment(x, z,
								r[j * 2], r[j * 2 + 1], r[i * 2], r[i * 2 + 1]));
				}
				best = Math.max(best, d);
			}
		return best;
	}

	private static double boundsX(List<double[]> rings) {
		double a = Double.MAX_VALUE, b = -Double.MAX_VALUE;
		for (double[] r : rings) for (int i = 0; i < r.length; i += 2) {
			a = Math.min(a, r[i]); b = Math.max(b, r[i]);
		}
		return b - a;
	}

	private static double boundsZ(List<double[]> rings) {
		double a = Double.MAX_VALUE, b = -Double.MAX_VALUE;
		for (double[] r : rings) for (int i = 1; i < r.length; i += 2) {
			a = Math.min(a, r[i]); b = Math.max(b, r[i]);
		}
		return b - a;
	}

	/** Shoelace area in blocks². */
	static double area(List<double[]> rings) {
		double total = 0;
		for (double[] r : rings) {
			double a = 0;
			int n = r.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++)
				a += (r[j * 2] + r[i * 2]) * (r[j * 2 + 1] - r[i * 2 + 1]);
			// Rings are summed with their sign, so a hole wound the other way subtracts from the
			// outline.
			total += a / 2;
		}
		return Math.abs(total);
	}

	/** Tile coordinates plus the building's index in the tile. */
	static long idOf(int tileX, int tileY, OsmWater.Building b) {
		// The index sits in the low 20 bits and tileY in the next 20; larger values overlap and
		// the XOR can collide.
		return ((long) tileX << 40) ^ ((long) tileY << 20) ^ b.index();
	}
}
