package se.valvafen.realearth.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import se.valvafen.realearth.RealEarth;

/**
 * Downloads over HTTP, whole or by byte range, with retries, and the disk
 * cache files they are kept in.
 *
 * <p>A server that keeps failing is paused: for a while its downloads fail at
 * once instead of waiting on it again.
 */
public final class Http {
    /** Tries per download, the first one included. */
    private static final int ATTEMPTS = 3;
    /** Wait before the first retry; it doubles for each one after. */
    private static final long BACKOFF_MS = 500;
    /** How long a server that failed a whole download is left alone. */
    private static final long PAUSE_MS = 30_000;

    /**
     * One client for all downloads; Redirect.NORMAL follows redirects, but not from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /** Until when each server is paused, by host and port. */
    private static final Map<String, Long> PAUSED = new ConcurrentHashMap<>();

    /** The server has no such file (HTTP 404 or 403); asking again will not help. */
    public static final class Missing extends IOException {
        Missing(String url, int status) {
            super("HTTP " + status + " for " + url);
        }
    }

    private Http() {}

    /**
     * The bytes {@code offset} to {@code offset + length} of a resource, or
     * the whole of it when length is 0. A range that runs past the end comes
     * back short. Gzip-compressed bodies are handed back decompressed.
     *
     * @throws Missing when the server says it has no such resource
     * @throws IOException when the download failed after its retries, or its
     *     server is paused after failures
     */
    public static byte[] get(String url, long offset, long length) throws IOException {
        String source = Net.sourceOf(url);
        String server = server(url);
        // Checked before Net.once, so a skipped download is not counted as a request.
        if (paused(server)) {
            Net.paused(source);
            throw new IOException("downloads from " + server + " are paused after failures");
        }
        // The key holds the range too, so two ranges of one URL are kept apart.
        return Net.once(url + "@" + offset + "+" + length, source, () -> fetch(url, offset, length, source, server));
    }

    private static byte[] fetch(String url, long offset, long length, String source, String server)
            throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", "RealEarth/" + RealEarth.VERSION);
        if (length > 0) {
            // The Range end is inclusive: offset 100 and length 50 ask for bytes=100-149.
            request.header("Range", "bytes=" + offset + "-" + (offset + length - 1));
        } else {
            // Only whole files may come compressed for the transfer: a range of a compressed
            // transfer would be a range of the compressed bytes.
            request.header("Accept-Encoding", "gzip");
        }
        IOException failure = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (attempt > 0) {
                try {
                    // Waits 500 ms before the second try and 1000 ms before the third.
                    Thread.sleep(BACKOFF_MS << (attempt - 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("download of " + url + " interrupted");
                }
                // Another download from the same server may have given up meanwhile.
                if (paused(server)) {
                    // Only a failed try leads here, so failure is set when the loop ends this way.
                    break;
                }
            }
            long started = System.nanoTime();
            HttpResponse<byte[]> response;
            try {
                // The request is built anew for each try from the same builder.
                response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("download of " + url + " interrupted");
            } catch (IOException e) {
                // Refused, timed out, reset: no HTTP status.
                Net.attempt(source, -1, System.nanoTime() - started, 0);
                // Wrapped, since some of these carry no message for the log lines that print it.
                failure = new IOException("no answer from " + server + ": " + e, e);
                continue;
            }
            int status = response.statusCode();
            byte[] body = response.body();
            // The bytes of error replies are counted too.
            Net.attempt(source, status, System.nanoTime() - started, body.length);
            if (status == 200 || status == 206) {
                // A 200 answer to a range means the whole file came back, so the first offset
                // bytes are skipped. A 206 is the range already.
                return body(response, body, status == 200 ? offset : 0, length);
            }
            // S3 answers 403 for a key that does not exist.
            if (status == 404 || status == 403) {
                throw new Missing(url, status);
            }
            failure = new IOException("HTTP " + status + " for " + url);
            // Only rate limits and server errors are tried again; any other answer would come
            // back the same.
            if (status != 429 && status < 500) {
                // Counted as a failure, but this answer does not pause the server.
                Net.failed(source);
                throw failure;
            }
        }
        // Every try failed, or the server was paused while this one waited to try again.
        Net.failed(source);
        // A pause already set by another download is left to run out as it was.
        if (PAUSED.putIfAbsent(server, System.currentTimeMillis() + PAUSE_MS) == null) {
            RealEarth.LOGGER.warn("Downloads from {} keep failing ({}); pausing them for {} s",
                server, failure.getMessage(), PAUSE_MS / 1000);
        }
        // ATTEMPTS is at least 1, so the first try either returns, throws or sets failure.
        throw failure;
    }

    /**
     * A reply's bytes as the caller asked for them: decompressed, and cut to
     * the range when the server sent the whole file instead.
     */
    private static byte[] body(HttpResponse<byte[]> response, byte[] body, long skip, long length)
            throws IOException {
        if (response.headers().firstValue("Content-Encoding").orElse("").equalsIgnoreCase("gzip")) {
            body = gunzip(body);
        }
        // For a 1000-byte whole file with skip 100 and length 50, bytes 100 to 149 are kept. A
        // skip past the end gives an empty array.
        if (length > 0 && (skip > 0 || body.length > length)) {
            // Both ends are held to the body's length, so copyOfRange never reads past the end.
            int from = (int) Math.min(body.length, skip);
            body = Arrays.copyOfRange(body, from, (int) Math.min(body.length, skip + length));
        }
        // Gzip inside the file itself, as in PMTiles archives, carries no header to say so; its
        // magic bytes 1f 8b do, and nothing else read here starts with them.
        if (body.length > 2 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
            body = gunzip(body);
        }
        return body;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** The host and port a URL is fetched from, which is what gets paused. */
    private static String server(String url) {
        try {
            String authority = URI.create(url).getAuthority();
            // A URL with no authority is paused under the whole URL.
            return authority == null ? url : authority;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static boolean paused(String server) {
        Long until = PAUSED.get(server);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() < until) {
            return true;
        }
        // The pause is over: the next download tries the server again.
        PAUSED.remove(server, until);
        return false;
    }

    /** Whether downloads from the server of this URL are paused after failures. */
    static boolean pausedFor(String url) {
        return paused(server(url));
    }

    /** A cache file's bytes, or null when there is no such file. */
    public static byte[] readCache(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            // An unreadable file is treated as absent, so it is downloaded again.
            RealEarth.LOGGER.warn("Could not read cache file {}: {}", file, e.toString());
            return null;
        }
    }

    /**
     * Stores a cache file, creating its folders. The bytes are written
     * beside it and moved into place, so a file that exists is complete.
     * Failures are only logged.
     */
    public static void writeCache(Path file, byte[] data) {
        Path part = null;
        try {
            Files.createDirectories(file.getParent());
            // The temporary file is created in the target's own folder, so the move stays on one
            // file system. Its name is made unique, so writers of the same file do not collide.
            part = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".part");
            Files.write(part, data);
            // Readers see the old file or the new one whole. A file system that cannot move
            // atomically throws AtomicMoveNotSupportedException, which is logged here, and the
            // .part file is deleted.
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            RealEarth.LOGGER.warn("Could not write cache file {}: {}", file, e.toString());
            try {
                if (part != null) {
                    Files.deleteIfExists(part);
                }
            } catch (IOException ignored) {
            }
            return;
        }
        DiskCache cache = DiskCache.current();
        if (cache != null) {
            // Only a write that succeeded is counted. A replaced file's bytes are counted again,
            // until the next walk corrects the estimate.
            cache.added(data.length);
        }
    }
}
