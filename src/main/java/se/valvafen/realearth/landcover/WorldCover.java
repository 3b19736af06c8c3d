package se.valvafen.realearth.landcover;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.Http;
import se.valvafen.realearth.data.TileStore;

/**
 * ESA WorldCover land cover, read from deflate-compressed tiled TIFFs that each
 * cover a 3ºx3º square, with cached headers and tiles on disk and in memory.
 */
public final class WorldCover {

	public static final int NONE = 0;
	public static final int TREES = 10;
	public static final int SHRUBS = 20;
	public static final int GRASS = 30;
	public static final int CROPS = 40;
	public static final int BUILT = 50;
	public static final int BARE = 60;
	public static final int SNOW_ICE = 70;
	public static final int WATER = 80;
	public static final int WETLAND = 90;
	public static final int MANGROVES = 95;
	public static final int MOSS = 100;

	private static final int FILE_DEGREES = 3;
	private static final int PIXELS_PER_DEGREE = 12000;

	private final String urlTemplate;
	private final Path root;
	private final Executor downloads;

	public WorldCover(String urlTemplate, Path root, Executor downloads) {
		this.urlTemplate = urlTemplate;
		this.root = root;
		this.downloads = downloads;
	}

	private record Level(int width, int height, int tileWidth, int tileHeight, long[] offsets, long[] counts) {
		int tilesAcross() {
			// Ceiling division: width 36000 with 1024-wide tiles gives 36 columns.
			return (width + tileWidth - 1) / tileWidth;
		}
	}

	private record Header(Level[] levels) {
	}

	/**
	 * ABSENT and FAILED are told apart only by reference: both have no levels, but ABSENT is a
	 * permanent "no file" and FAILED a retryable fetch error.
	 */
	private static final Header ABSENT = new Header(new Level[0]);

	private static final Header FAILED = new Header(new Level[0]);

	/**
	 * A tile that could not be fetched. Its cache entry is dropped, so a later
	 * request downloads it again.
	 */
	private static final byte[] FAILED_TILE = new byte[0];

	/**
	 * Land cover classes resolved from the tiles a {@link #prepare} call loaded.
	 */
	public interface Lookup {

		int classAt(double latitude, double longitude);

		/** True when a header or tile failed to download, so {@code NONE} may be
		 * a failed fetch rather than an area without data: worth retrying. */
		default boolean degraded() {
			return false;
		}
	}

	/** "N30E030" — the southwest corner of the 3ºx3º square over a lat/lon. */
	static String squareName(double latitude, double longitude) {
		// Floors to a multiple of 3, so negatives round south/west: latitude -0.5 gives -3
		// ("S03"), longitude 30.2 gives 30 ("E030").
		int lat = (int) Math.floor(latitude / FILE_DEGREES) * FILE_DEGREES;
		int lon = (int) Math.floor(longitude / FILE_DEGREES) * FILE_DEGREES;
		return String.format(Locale.ROOT, "%s%02d%s%03d",
			lat >= 0 ? "N" : "S", Math.abs(lat),
			lon >= 0 ? "E" : "W", Math.abs(lon));
	}

	private String url(String square) {
		return urlTemplate.replace("{tile}", square);
	}

	// One header future per square. Failures complete with FAILED instead of
	// an exception, so one bad square does not fail a whole prepare()'s join.
	private final Map<String, CompletableFuture<Header>> headers = new HashMap<>();

	/**
	 * Inflated tiles, keeping the 48 most recently used.
	 */
	private final Map<String, CompletableFuture<byte[]>> tiles = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<byte[]>> eldest) {
			return size() > 48;
		}
	};

	private CompletableFuture<Header> header(String square) {
		synchronized (headers) {
			// computeIfAbsent under the lock ensures one download per square even when several
			// threads ask at once.
			return headers.computeIfAbsent(square, s -> CompletableFuture.supplyAsync(() -> loadHeader(s), downloads));
		}
	}

	private Header loadHeader(String square) {
		Path dir = root.resolve(square);
		// A marker file records squares the server has no file for.
		if (Files.exists(dir.resolve("missing")))
			return ABSENT;
		byte[] bytes = Http.readCache(dir.resolve("header.bin"));
		if (bytes == null) {
			try {
				bytes = Http.get(url(square), 0, 64L * 1024L);
				Http.writeCache(dir.resolve("header.bin"), bytes);
			}
			catch (Http.Missing m) {
				// A Missing response is written to disk, so the square is never asked for again.
				Http.writeCache(dir.resolve("missing"), new byte[0]);
				return ABSENT;
			}
			catch (IOException e) {
				RealEarth.LOGGER.warn("Land cover for {} unavailable: {}", square, e.getMessage());
				// The future stays FAILED for current waiters, but leaves the map so the next
				// header() call starts a fresh download.
				synchronized (headers) {
					headers.remove(square);
				}
				return FAILED;
			}
		}
		try {
			return parse(bytes);
		}
		catch (RuntimeException | IOException e) {
			// An unreadable header is dropped from disk and from the cache, so a
			// later request fetches it again.
			RealEarth.LOGGER.warn("Unreadable land cover header for {}; discarding: {}", square, e.toString());
			try {
				Files.deleteIfExists(dir.resolve("header.bin"));
			}
			catch (IOException ignored) {
			}
			synchronized (headers) {
				headers.remove(square);
			}
			return FAILED;
		}
	}

	/**
	 * Walks the TIFF's IFD chain, reading one level per IFD.
	 */
	private static Header parse(byte[] bytes) throws IOException {
		// The first byte picks the byte order: 'I' means little-endian, anything else is read as
		// big-endian.
		var b = ByteBuffer.wrap(bytes);
		b.order(bytes[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		// Only classic TIFF (magic 42) is accepted; its 4-byte offsets are what every read below
		// assumes.
		if ((b.getShort(2) & 0xFFFF) != 42)
			throw new IOException("not a classic TIFF");
		List<Level> levels = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		long ifd = b.getInt(4) & 0xFFFFFFFFL;
		// The walk ends at a zero next-IFD offset, or quietly when the next offset points past the
		// fetched header bytes.
		while (ifd != 0 && ifd + 2 <= bytes.length) {
			// A repeated IFD offset would loop forever, so it is rejected.
			if (!seen.add(ifd))
				throw new IOException("looping IFD chain");
			int n = b.getShort((int) ifd) & 0xFFFF;
			int width = 0, height = 0, tileWidth = 0, tileHeight = 0;
			long[] offsets = null, counts = null;
			for (int i = 0; i < n; i++) {
				int e = (int) ifd + 2 + i * 12;
				int tag = b.getShort(e) & 0xFFFF;
				int type = b.getShort(e + 2) & 0xFFFF;
				int count = b.getInt(e + 4);
				// Tile offset and byte count tables are bounded by the header size before
				// allocating, so a huge or negative count cannot allocate a giant array.
				if ((tag == 324 || tag == 325) && (count < 0 || (long) count * (type == 3 ? 2 : 4) > bytes.length))
					throw new IOException("tile table larger than header");
				switch (tag) {
					case 256 -> width = value(b, e, type);
					case 257 -> height = value(b, e, type);
					case 259 -> {
						int compression = value(b, e, type);
						if (compression != 8)
							throw new IOException("expected deflate compression");
					}
					case 322 -> tileWidth = value(b, e, type);
					case 323 -> tileHeight = value(b, e, type);
					case 324 -> offsets = array(b, e, type, count);
					case 325 -> counts = array(b, e, type, count);
					default -> {
					}
				}
			}
			if (width <= 0 || height <= 0 || tileWidth <= 0 || tileHeight <= 0
				|| offsets == null || counts == null || counts.length != offsets.length)
				throw new IOException("incomplete tile layout");
			// Ceiling division over longs, so the product below cannot overflow int.
			long across = (width + (long) tileWidth - 1) / tileWidth;
			long down = (height + (long) tileHeight - 1) / tileHeight;
			// The table must hold every tile of the grid, or tileIndex could index past it; the
			// area limit keeps width*height inside an int and a Java array.
			if (across * down > offsets.length || (long) tileWidth * tileHeight > Integer.MAX_VALUE - 8)
				throw new IOException("tile layout does not match tile table");
			levels.add(new Level(width, height, tileWidth, tileHeight, offsets, counts));
			// The next-IFD offset sits right after the n 12-byte entries.
			ifd = b.getInt((int) ifd + 2 + n * 12) & 0xFFFFFFFFL;
		}
		return new Header(levels.toArray(Level[]::new));
	}

	private static int value(ByteBuffer b, int entry, int type) {
		// Type 3 (SHORT) holds its value in the first 2 bytes of the value field; any other type
		// is read as a 4-byte int.
		return type == 3 ? (b.getShort(entry + 8) & 0xFFFF) : b.getInt(entry + 8);
	}

	private static long[] array(ByteBuffer b, int entry, int type, int count) {
		long[] out = new long[count];
		int size = type == 3 ? 2 : 4;
		// Values that fit in the 4-byte value field are stored inline; larger arrays live at the
		// offset held there.
		int at = count * size <= 4 ? entry + 8 : b.getInt(entry + 8);
		for (int i = 0; i < count; i++)
			out[i] = size == 2 ? (b.getShort(at + i * 2) & 0xFFFF) : (b.getInt(at + i * 4) & 0xFFFFFFFFL);
		return out;
	}

	private CompletableFuture<byte[]> tile(String square, int level, int index) {
		String key = square + "/" + level + "/" + index;
		synchronized (tiles) {
			return tiles.computeIfAbsent(key, k -> header(square)
				.thenApplyAsync(h -> loadTile(square, h, level, index), downloads));
		}
	}

	private byte[] loadTile(String square, Header header, int level, int index) {
		// A failed header has no levels at all, but must not read as a
		// square with no data on that spot.
		if (header == FAILED) {
			// Drop the cache entry so a later request retries.
			synchronized (tiles) {
				tiles.remove(square + "/" + level + "/" + index);
			}
			return FAILED_TILE;
		}
		// A level the file does not have: nothing to sample.
		if (level >= header.levels.length)
			return null;
		Level l = header.levels[level];
		if (index >= l.offsets.length || l.counts[index] == 0)
			// No data stored for this tile.
			return null;
		Path file = root.resolve(square).resolve("L" + level).resolve(index + ".bin");
		byte[] compressed = Http.readCache(file);
		if (compressed == null) {
			try {
				compressed = Http.get(url(square), l.offsets[index], l.counts[index]);
				Http.writeCache(file, compressed);
			}
			catch (IOException e) {
				// FAILED_TILE, not null: null means "no data here" to callers.
				RealEarth.LOGGER.warn("Land cover tile {} unavailable: {}", file, e.getMessage());
				synchronized (tiles) {
					tiles.remove(square + "/" + level + "/" + index);
				}
				return FAILED_TILE;
			}
		}
		var inflater = new Inflater();
		try {
			inflater.setInput(compressed);
			int area = l.tileWidth * l.tileHeight;
			// The buffer grows with the inflated data, up to one full tile.
			byte[] out = new byte[Math.min(area, 65536)];
			// Inflation stops after one full tile; if input runs out first, the shorter buffer is
			// returned and classAt treats pixels beyond it as NONE.
			for (int n = 0; n < area && !inflater.finished(); ) {
				if (n == out.length)
					out = Arrays.copyOf(out, (int) Math.min(area, (long) out.length * 2));
				int got = inflater.inflate(out, n, out.length - n);
				// No output and no input left means the stream is truncated; without this break
				// the loop would spin.
				if (got == 0 && inflater.needsInput())
					break;
				n += got;
			}
			return out;
		}
		catch (DataFormatException e) {
			// Bytes that will never inflate: drop the cached file and the
			// cache entry so it is fetched again next time.
			RealEarth.LOGGER.warn("Damaged land cover tile {}; discarding", file);
			try {
				Files.deleteIfExists(file);
			}
			catch (IOException ignored) {
			}
			synchronized (tiles) {
				tiles.remove(square + "/" + level + "/" + index);
			}
			return FAILED_TILE;
		}
		finally {
			inflater.end();
		}
	}

	/**
	 * Downloads the compressed tile under a position into the disk cache if it
	 * is not there yet and no other prefetch is already fetching it.
	 */
	public TileStore.Prefetch prefetch(double lat, double lon, int level) {
		String square = squareName(lat, lon);
		Header h = header(square).join();
		if (h == FAILED)
			return TileStore.Prefetch.FAILED;
		// A missing level or an empty tile has nothing to download, so it reports as already
		// cached.
		if (level >= h.levels.length)
			return TileStore.Prefetch.CACHED;
		Level l = h.levels[level];
		int index = tileIndex(l, lat, lon, level);
		if (index >= l.offsets.length || l.counts[index] == 0)
			return TileStore.Prefetch.CACHED;
		Path file = root.resolve(square).resolve("L" + level).resolve(index + ".bin");
		// The prefetching set keeps two concurrent prefetches from downloading the same file; the
		// finally releases it whatever happens.
		if (Files.exists(file) || !prefetching.add(file))
			return TileStore.Prefetch.CACHED;
		try {
			Http.writeCache(file, Http.get(url(square), l.offsets[index], l.counts[index]));
			return TileStore.Prefetch.DOWNLOADED;
		}
		catch (IOException e) {
			return TileStore.Prefetch.FAILED;
		}
		finally {
			prefetching.remove(file);
		}
	}

	private final Set<Path> prefetching = ConcurrentHashMap.newKeySet();

	/** The pixel a lat/lon falls into at an overview level. */
	private static int[] pixel(Level l, double lat, double lon, int level) {
		double latSW = Math.floor(lat / FILE_DEGREES) * FILE_DEGREES;
		double lonSW = Math.floor(lon / FILE_DEGREES) * FILE_DEGREES;
		// Each overview level halves the resolution: level 0 is 12000 pixels per degree, level 1
		// is 6000.
		double scale = (double) PIXELS_PER_DEGREE / (1 << level);
		int x = (int) Math.floor((lon - lonSW) * scale);
		// Rows count down from the north edge: at level 0, latitude 31.5 in square N30 gives y =
		// (33 - 31.5) * 12000 = 18000.
		int y = (int) Math.floor((latSW + FILE_DEGREES - lat) * scale);
		// Clamped so positions on the far edge land on the last pixel, not one past it.
		return new int[] { Math.max(0, Math.min(l.width - 1, x)), Math.max(0, Math.min(l.height - 1, y)) };
	}

	private static int tileIndex(Level l, double lat, double lon, int level) {
		int[] p = pixel(l, lat, lon, level);
		// Tiles are numbered row by row from the top-left.
		return (p[1] / l.tileHeight) * l.tilesAcross() + (p[0] / l.tileWidth);
	}

	/**
	 * Loads the headers and tiles covering the given positions and returns a
	 * {@link Lookup} over them once all have completed.
	 *
	 * @param level overview level, 0 being full resolution
	 */
	public CompletableFuture<Lookup> prepare(double[] latitudes, double[] longitudes, int level) {
		Map<String, CompletableFuture<byte[]>> needed = new HashMap<>();
		Map<String, CompletableFuture<Header>> squares = new HashMap<>();
		for (int i = 0; i < latitudes.length; i++) {
			String square = squareName(latitudes[i], longitudes[i]);
			// One header future per distinct square, all started before any is waited on.
			squares.computeIfAbsent(square, this::header);
		}
		return CompletableFuture.allOf(squares.values().toArray(CompletableFuture[]::new)).thenCompose(v -> {
			boolean failedHeader = false;
			for (int i = 0; i < latitudes.length; i++) {
				String square = squareName(latitudes[i], longitudes[i]);
				Header h = squares.get(square).join();
				failedHeader |= h == FAILED;
				if (level < h.levels.length) {
					int index = tileIndex(h.levels[level], latitudes[i], longitudes[i], level);
					// Keys omit the level because one prepare() uses a single level; positions
					// sharing a tile share one future.
					needed.computeIfAbsent(square + "/" + index, k -> tile(square, level, index));
				}
			}
			// Copied into an effectively final local so the lambda below can capture it.
			boolean anyHeaderFailed = failedHeader;
			return CompletableFuture.allOf(needed.values().toArray(CompletableFuture[]::new))
				.thenApply(w -> {
					// Any failed header or tile marks the whole lookup degraded, since its NONE
					// results may be fetch failures.
					boolean failed = anyHeaderFailed
						|| needed.values().stream().anyMatch(f -> f.join() == FAILED_TILE);
					return new Lookup() {
						@Override
						public int classAt(double lat, double lon) {
							String square = squareName(lat, lon);
							// A square prepare() never loaded reads as no data
							// instead of throwing.
							CompletableFuture<Header> hf = squares.get(square);
							if (hf == null)
								return NONE;
							Header h = hf.join();
							if (level >= h.levels.length)
								return NONE;
							Level l = h.levels[level];
							int index = tileIndex(l, lat, lon, level);
							CompletableFuture<byte[]> tf = needed.get(square + "/" + index);
							byte[] t = tf == null ? null : tf.join();
							if (t == null || t == FAILED_TILE)
								return NONE;
							int[] p = pixel(l, lat, lon, level);
							int at = (p[1] % l.tileHeight) * l.tileWidth + (p[0] % l.tileWidth);
							// A truncated tile inflates short, so pixels past its end read as no
							// data.
							if (at >= t.length)
								return NONE;
							return t[at] & 0xFF;
						}

						@Override
						public boolean degraded() {
							return failed;
						}
					};
				});
		});
	}

	/** Display name of a class. */
	public static String name(int cover) {
		return switch (cover) {
			case TREES -> "tree cover";
			case SHRUBS -> "shrubland";
			case GRASS -> "grassland";
			case CROPS -> "cropland";
			case BUILT -> "built-up";
			case BARE -> "bare / sparse vegetation";
			case MOSS -> "moss and lichen";
			case SNOW_ICE -> "snow and ice";
			case WATER -> "permanent water";
			case WETLAND -> "herbaceous wetland";
			case MANGROVES -> "mangroves";
			default -> "no data";
		};
	}
}
