package se.valvafen.realearth.terrain;

import java.util.Arrays;
import java.util.List;

import se.valvafen.realearth.osm.OsmWater;

/**
 * Everything building a chunk needs, sampled once per column so that building it is a read.
 *
 * The grid is {@link #SPAN} columns square and holds the chunk's own 16x16 plus a border
 * of one column from each neighbouring chunk, so that neighbouring columns can be read
 * from here.
 */
public final class ChunkTerrain {

	/** Columns per side: the chunk's 16 plus a one-column border on each side. */
	public static final int SPAN = 18;
	/**
	 * 18 by 18 gives 324 entries per array.
	 */
	private static final int COLUMNS = SPAN * SPAN;

	/** Bare terrain surface height per column. */
	public final float[] groundMeters = new float[COLUMNS];

	/** Water surface height per column. */
	public final float[] waterMeters = new float[COLUMNS];

	/** Top of the terrain per column, in blocks. */
	public final int[] topSolidY = new int[COLUMNS];

	/** Top of the water per column, or {@link Integer#MIN_VALUE} if dry. */
	public final int[] waterTopY = new int[COLUMNS];

	/** Whether the water on a column is a lake. */
	public final boolean[] lake = new boolean[COLUMNS];

	/** Latitude per column. */
	public final double[] latitude = new double[COLUMNS];

	/** Longitude per column. */
	public final double[] longitude = new double[COLUMNS];

	/** Land cover code per column. */
	public final byte[] cover = new byte[COLUMNS];

	/** Climate code per column. */
	public final byte[] climate = new byte[COLUMNS];

	/** Set when this terrain was made without its full map data. */
	public boolean degraded;

	/** Road / trail surface code per column, 0 = no way. */
	public final byte[] way = new byte[COLUMNS];

	/** Bridge deck way per column, 0 = not on a bridge. */
	public final byte[] deckWay = new byte[COLUMNS];

	/** Bridge deck height in metres per column, NaN = no deck. */
	public final float[] deckMeters = new float[COLUMNS];

	/** Bridge deck height in blocks per column, {@link Integer#MIN_VALUE} = no deck. */
	public final int[] deckY = new int[COLUMNS];

	/** The buildings of this terrain; {@link #building} holds an index into it plus one. */
	public volatile List<BuildingPlan> plans = List.of();

	/** Index plus one into {@link #plans} per column, 0 = no building on this column. */
	public final short[] building = new short[COLUMNS];

	/**
	 * Filled per column together with building; no default fill, so empty columns read 0.
	 */
	public final int[] roofY = new int[COLUMNS];

	/** The streets of this terrain. */
	public volatile List<OsmWater.Street> streets = List.of();


	/** A place on the ground, from the map's points. */
	public record Poi(int x, int z, String cls, String subclass, String name) { }

	public int coverAt(int localX, int localZ) {
		return cover[index(localX, localZ)] & 0xFF;
	}

	public int climateAt(int localX, int localZ) {
		return climate[index(localX, localZ)] & 0xFF;
	}

	/** The building over a column in this terrain, or null. */
	public BuildingPlan buildingAt(int localX, int localZ) {
		int b = building[index(localX, localZ)];
		// The stored value is the index plus one, so 0 is free to mean no building; up to 32767
		// buildings fit in a short.
		return b == 0 ? null : plans.get(b - 1);
	}

	/** Linear index of a local column; coordinates run from -1 (border) to 16 (border). */
	public static int index(int localX, int localZ) {
		// The +1 shifts the border column at -1 to array index 0; example: local (0,0) is index
		// 19.
		return (localZ + 1) * SPAN + (localX + 1);
	}

	public boolean hasWater(int localX, int localZ) {
		return waterTopY[index(localX, localZ)] != Integer.MIN_VALUE;
	}

	/** The largest height step to the four neighbouring columns, in blocks. */
	public int slope(int localX, int localZ) {
		// All four neighbours are read, so only columns 0 to 15 may be passed, or the border goes
		// out of bounds.
		int here = topSolidY[index(localX, localZ)];
		int s = 0;
		s = Math.max(s, Math.abs(here - topSolidY[index(localX - 1, localZ)]));
		s = Math.max(s, Math.abs(here - topSolidY[index(localX + 1, localZ)]));
		s = Math.max(s, Math.abs(here - topSolidY[index(localX, localZ - 1)]));
		s = Math.max(s, Math.abs(here - topSolidY[index(localX, localZ + 1)]));
		return s;
	}

	public boolean nextToWater(int localX, int localZ) {
		return hasWater(localX - 1, localZ) || hasWater(localX + 1, localZ)
				|| hasWater(localX, localZ - 1) || hasWater(localX, localZ + 1);
	}

	public ChunkTerrain() {
		// These arrays use MIN_VALUE or NaN for none, so they must be filled; the others leave 0
		// to mean none.
		Arrays.fill(railY, Integer.MIN_VALUE);
		Arrays.fill(tunnelRailY, Integer.MIN_VALUE);
		Arrays.fill(deckMeters, Float.NaN);
		Arrays.fill(deckY, Integer.MIN_VALUE);
	}


	/** When this terrain was made. */
	public final long createdAt = System.currentTimeMillis();

	/** Cached biome data for this terrain. */
	public volatile Object biomeCache;

	/** Rail links per column. */
	public final byte[] railLinks = new byte[COLUMNS];

	/** Rail height per column, {@link Integer#MIN_VALUE} = no rail. */
	public final int[] railY = new int[COLUMNS];

	/** Rail height in a tunnel per column, {@link Integer#MIN_VALUE} = no rail. */
	public final int[] tunnelRailY = new int[COLUMNS];

	/** Tunnel part per column: {@link #TUNNEL_WALL} or {@link #TUNNEL_BORE}, 0 = none. */
	public final byte[] tunnel = new byte[COLUMNS];

	/**
	 * 0 is left for no tunnel, so these codes start at 1.
	 */
	public static final byte TUNNEL_WALL = 1, TUNNEL_BORE = 2;

	/** Tunnel height per column. */
	public final int[] tunnelY = new int[COLUMNS];

	/** Laid-out ground per column: cemetery, allotment, flowerbed or pitch, 0 = none. */
	public final byte[] grounds = new byte[COLUMNS];
	/**
	 * 0 is left for no laid-out ground.
	 */
	public static final byte CEMETERY = 1, ALLOTMENT = 2, FLOWERBED = 3, PITCH = 4;

	/** Tunnel kind and tunnel links per column. */
	public final byte[] tunnelKind = new byte[COLUMNS], tunnelLinks = new byte[COLUMNS];

	/** Places on the ground, from the map's points. */
	public volatile List<Poi> pois = List.of();


	public volatile List<int[]> beds = List.of();

	/** Whether a column lies in a park. */
	public final boolean[] park = new boolean[COLUMNS];

}
