package se.valvafen.realearth.osm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.Http;
import se.valvafen.realearth.data.Net;
import se.valvafen.realearth.data.PmTiles;

/**
 * Building detail from Overture Maps, read per map tile from a PMTiles archive and cached on disk.
 */
public final class OsmDetail {
	/**
	 * One building (or one part of one).
	 *
	 * @param rings Ring corners as ({@code x, y}) pairs in samples, 512 to a map tile; the first is
	 * the outer footprint, the rest its holes
	 * @param part Whether this comes from the {@code building_part} layer
	 * @param roof The shape of its roof
	 * @param roofMeters The roof's own height, or {@code NaN}
	 * @param roofColour The roof's colour, or {@link Colours#NONE}
	 * @param colour The colour of its walls, or {@link Colours#NONE}
	 * @param heightMeters Its height above the ground, or {@code NaN} when unknown
	 * @param minMeters Where the structure begins above the ground
	 */
	public record Shape(List<double[]> rings, boolean part, Roof roof, double roofMeters,
		int roofColour, int colour, double heightMeters, double minMeters,
		double minX, double minY, double maxX, double maxY) {
	}

	/** The shape of a roof, as Overture names it in {@code roof_shape}. */
	public enum Roof {
		NONE, FLAT, GABLED, HIPPED, PYRAMIDAL, SKILLION, DOME, ONION, CONE, ROUND, MANSARD
	}

	/** The layers read from each tile. */
	private static final Set<String> LAYERS = Set.of("building", "building_part");

	/** One detail tile's worth of buildings. */
	public record Tile(List<Shape> shapes, boolean failed) {
		public static final Tile EMPTY = new Tile(List.of(), false);
		public static final Tile FAILED = new Tile(List.of(), true);
	}

	private final String template;
	private final String release;
	private final String catalog;
	private final Path root;
	private final ExecutorService downloads;
	private volatile PmTiles archive;

	/**
	 * Access order with at most 64 entries gives an LRU of recent tile loads; every access must
	 * hold the lock on this map, because a LinkedHashMap in access order changes itself even on
	 * reads.
	 */
	private final Map<Long, CompletableFuture<Tile>> cache = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<Tile>> eldest) {
			return size() > 64;
		}
	};

	OsmDetail(String template, String release, String catalog, Path root) {
		this.template = template;
		this.release = release;
		this.catalog = catalog;
		this.root = root;

		AtomicInteger n = new AtomicInteger();
		// Two daemon threads bound concurrent downloads and keep these threads from holding the
		// JVM open at shutdown.
		this.downloads = Executors.newFixedThreadPool(2, r -> {
			Thread t = new Thread(r, "RealEarth-Buildings-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		Net.pool("building detail", this.downloads);
	}

	/** The buildings over the zoom-14 map tile {@code (x, y)}; x wraps around and y is clamped. */
	public CompletableFuture<Tile> tile(int x, int y) {
		int n = 1 << 14;
		int wx = Math.floorMod(x, n);
		int wy = Math.max(0, Math.min(n - 1, y));
		// The wrapped x is in the high 32 bits and the clamped y in the low; both are under 2^14,
		// so y is non-negative and the key is unique per tile. failed() must build the same key to
		// remove the entry.
		long key = ((long) wx << 32) | wy;

		// One load per tile, shared while it stays cached.
		synchronized (this.cache) {
			// The future is cached immediately, so requests for a tile already loading share one
			// download instead of starting another.
			return this.cache.computeIfAbsent(key, key2 -> CompletableFuture.supplyAsync(
				() -> this.load(wx, wy), this.downloads));
		}
	}

	/** Zoom level of the detail tiles. */
	private static final int ZOOM = 14;

	private Path file(int x, int y) {
		return this.root.resolve(Integer.toString(ZOOM))
			.resolve(Integer.toString(x)).resolve(y + ".mvt");
	}

	private Tile load(int x, int y) {
		Path file = this.file(x, y);
		byte[] data = Http.readCache(file);
		if (data == null) {
			try {
				data = this.archive().tile(ZOOM, x, y);
			} catch (Http.Missing e) {
				// The release is gone: resolve the archive anew next time.
				this.archive = null;
				return this.failed(x, y, e);
			} catch (IOException | RuntimeException e) {
				return this.failed(x, y, e);
			}
			// A tile absent from the archive is cached as zero bytes, so later loads return EMPTY
			// from disk without asking the archive again.
			if (data == null) data = new byte[0];
			Http.writeCache(file, data);
		}
		if (data.length == 0) return Tile.EMPTY;
		try {
			return OsmDetail.parse(VectorTile.decode(data, LAYERS), x, y);
		} catch (IOException | RuntimeException e) {
			RealEarth.LOGGER.warn("Unreadable building detail {}; discarding: {}", file, e.toString());
			try {
				// The cached file is deleted so the next attempt downloads it afresh rather than
				// failing on the same bytes.
				Files.deleteIfExists(file);
			} catch (IOException ignored) {
			}
			return this.failed(x, y, e);
		}
	}

	private Tile failed(int x, int y, Exception e) {
		RealEarth.LOGGER.warn("Building detail for map tile {}/{}/{} unavailable ({}); its "
			+ "buildings are built from their outlines", OsmDetail.ZOOM, x, y, e.getMessage());
		synchronized (this.cache) {
			// Dropping the failed future lets a later tile() call retry, instead of returning
			// FAILED for as long as the entry stays cached.
			this.cache.remove(((long) x << 32) | y);
		}
		return Tile.FAILED;
	}

	/** The archive, resolving the newest release when none is configured. */
	private synchronized PmTiles archive() throws IOException {
		PmTiles a = this.archive;
		if (a != null) return a;

		String name = this.release;
		if (name == null || name.isBlank() || name.equalsIgnoreCase("latest")) {
			Path known = this.root.resolve("release.txt");
			try {
				name = newest(new String(Http.get(this.catalog, 0, 0),
								StandardCharsets.UTF_8));
				Http.writeCache(known, name.getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException e) {
				// Fall back to the last release that was resolved.
				byte[] old = Http.readCache(known);
				// With no earlier release on disk the failure propagates, and unchecked exceptions
				// are wrapped as IOException for the caller's handler.
				if (old == null) throw e instanceof IOException io ? io : new IOException(e);
				name = new String(old, StandardCharsets.UTF_8).strip();
			}
		}
		a = new PmTiles(this.template.replace("{release}", name));
		this.archive = a;
		RealEarth.LOGGER.info("Building detail from Overture Maps release {}", name);
		return a;
	}

	/** The newest release, {@code YYYY-MM-DD.n}, named in a catalogue's links. */
	static String newest(String catalogJson) throws IOException {
		String best = null;
		for (JsonElement link : JsonParser.parseString(catalogJson)
			.getAsJsonObject().getAsJsonArray("links")) {
			String href = link.getAsJsonObject().get("href").getAsString();
			Matcher m = Pattern.compile("/(\\d{4}-\\d{2}-\\d{2}\\.\\d+)/").matcher(href);
			// Release names are zero-padded dates followed by a counter, so comparing strings
			// orders them by date; the counter compares as text, so ".10" sorts before ".9".
			if (m.find() && (best == null || m.group(1).compareTo(best) > 0)) best = m.group(1);
		}
		if (best == null) throw new IOException("no release in the catalogue");
		return best;
	}

	static Tile parse(List<VectorTile.Feature> features, int tileX, int tileY) {
		double samplesPerTile = 512.0;
		List<Shape> shapes = new ArrayList<>();

		for (VectorTile.Feature f : features) {
			// Only polygon features (type 3) become buildings; those flagged underground are
			// skipped.
			if (f.type() != VectorTile.POLYGON || f.flag("is_underground")) continue;
			// Vertex coordinates are scaled from the feature's extent to 512 samples per tile;
			// with extent 4096, scale is 0.125.
			double scale = samplesPerTile / f.extent();
			boolean part = f.layer().equals("building_part");
			double roofMeters = f.number("roof_height");
			double height = f.number("height");
			if (Double.isNaN(height)) {
				// Without a height, estimate three metres a floor plus the roof.
				double floors = f.number("num_floors");
				// With no height and no floor count the height stays NaN; for example 4 floors
				// with a 2 m roof give 14 m.
				height = Double.isNaN(floors) ? Double.NaN
					: floors * 3 + (Double.isNaN(roofMeters) ? 0 : roofMeters);
			}
			// Without a base height, estimate it from the lowest floor, or the ground.
			double min = f.number("min_height");
			if (Double.isNaN(min)) {
				double floor = f.number("min_floor");
				min = Double.isNaN(floor) ? 0 : floor * 3;
			}

			// Without a roof colour, derive one from the roof material.
			int roofColour = Colours.parse(f.string("roof_color"));
			if (roofColour == Colours.NONE) roofColour = OsmDetail.roofMaterial(f.string("roof_material"));
			Roof roof = OsmDetail.roof(f.string("roof_shape"));
			int colour = Colours.parse(f.string("facade_color"));

			// A ring with positive area starts a new shape; the rings after it are its holes.
			List<double[]> current = null;
			for (int[] p : f.parts()) {
				double[] ring = new double[p.length];
				for (int i = 0; i < p.length; i += 2) {
					// Tile coordinates into global sample coordinates.
					ring[i] = tileX * samplesPerTile + p[i] * scale - 0.5;
					ring[i + 1] = tileY * samplesPerTile + p[i + 1] * scale - 0.5;
				}
				// The first ring always opens a shape, whatever its winding; each later ring with
				// positive area starts a new shape and closes the previous one, and rings with
				// zero or negative area are kept as holes.
				if (current == null || OsmDetail.signedArea(ring) > 0) {
					if (current != null) {
						shapes.add(OsmDetail.shape(current, part, roof, roofMeters,
								roofColour, colour, height, min));
					}
					current = new ArrayList<>();
				}
				current.add(ring);
			}
			if (current != null) {
				shapes.add(OsmDetail.shape(current, part, roof, roofMeters, roofColour, colour,
						height, min));
			}
		}
		// The list handed out is an unmodifiable copy.
		return new Tile(List.copyOf(shapes), false);
	}

	private static Shape shape(List<double[]> rings, boolean part, Roof roof, double roofMeters,
		int roofColour, int colour, double height, double min) {
		// Starting the bounds at the extremes lets the first vertex set them; a shape whose rings
		// have no vertices keeps these sentinel bounds.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] r : rings) for (int i = 0; i < r.length; i += 2) {
			minX = Math.min(minX, r[i]); maxX = Math.max(maxX, r[i]);
			minY = Math.min(minY, r[i + 1]); maxY = Math.max(maxY, r[i + 1]);
		}
		return new Shape(rings, part, roof, roofMeters, roofColour, colour, height, min,
			minX, minY, maxX, maxY);
	}

	/** The signed area of a ring, by the shoelace formula. */
	private static double signedArea(double[] ring) {
		double a = 0;
		// j trails i by one vertex, starting at the last, so the closing edge from the last vertex
		// to the first is included.
		for (int i = 0, j = ring.length / 2 - 1, n = ring.length / 2; i < n; j = i++) {
			a += ring[j * 2] * ring[i * 2 + 1] - ring[i * 2] * ring[j * 2 + 1];
		}
		return a / 2;
	}

	static Roof roof(String shape) {
		if (shape == null) return Roof.NONE;
		return switch (shape.strip().toLowerCase(Locale.ROOT)) {
			case "flat" -> Roof.FLAT;
			case "gabled", "saltbox", "double_saltbox", "quadruple_saltbox", "gambrel",
					"side_hipped" -> Roof.GABLED;
			case "hipped", "half_hipped", "half-hipped", "many", "crosspitched" -> Roof.HIPPED;
			case "pyramidal", "pyramid" -> Roof.PYRAMIDAL;
			case "skillion", "lean_to" -> Roof.SKILLION;
			case "dome" -> Roof.DOME;
			case "onion" -> Roof.ONION;
			case "cone", "conical", "spherical" -> Roof.CONE;
			case "round", "barrel" -> Roof.ROUND;
			case "mansard" -> Roof.MANSARD;
			default -> Roof.NONE;
		};
	}

	private static int roofMaterial(String material) {
		if (material == null) return Colours.NONE;
		return switch (material.strip().toLowerCase(Locale.ROOT)) {
			case "slate", "eternit", "tar_paper" -> 0x4A4E55;
			case "roof_tiles", "tile", "tiles", "clay" -> 0xA0442B;
			case "metal", "tin", "zinc", "steel" -> 0x8A8F96;
			case "copper" -> 0x5FA58A;
			case "thatch" -> 0xB59A5A;
			case "wood" -> 0x6B4A2B;
			case "glass" -> 0x5A81A0;
			case "concrete", "gravel", "stone" -> 0x9A9A96;
			case "grass", "plants" -> 0x4F7A32;
			default -> Colours.NONE;
		};
	}

	/** Stops the download threads. */
	public void close() {
		// Running downloads are interrupted and queued ones dropped; futures that have not started
		// are never completed.
		this.downloads.shutdownNow();
	}
}
