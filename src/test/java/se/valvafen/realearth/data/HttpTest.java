/*
 * Tests Http.get, its error handling and its cache helpers against small com.sun.net.httpserver
 * servers bound to 127.0.0.1. Handlers built from reply and ranged answer either with a fixed
 * status and body or with the bytes a Range header asks for. The tests then compare what Http.get
 * returns for an offset and a length, count how often the server was asked, and check which
 * failures are Http.Missing. closedPort supplies an address with no listener, for refused
 * connections.
 */
package se.valvafen.realearth.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest {

    /** A server on a free local port; each test has its own, so one's pause cannot reach another. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; base reads the chosen port back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked reply, so an
        // empty body must use -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A local port nothing listens on. */
    static int closedPort() throws IOException {
        // The socket closes on return, leaving a port that nothing listens on unless something
        // else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Answers a range request with 206 and those bytes, or 200 and all of them when asked to ignore ranges. */
    private static void ranged(HttpExchange exchange, byte[] file, boolean ignoreRange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || ignoreRange) {
            reply(exchange, 200, file);
            return;
        }
        // Takes FROM and TO from bytes=FROM-TO. TO is inclusive, hence to + 1 for copyOfRange, and
        // it is clamped to the last byte, so 90-153 on 100 bytes yields bytes 90 to 99.
        String[] ends = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(ends[0]);
        int to = Math.min(file.length - 1, Integer.parseInt(ends[1]));
        reply(exchange, 206, Arrays.copyOfRange(file, from, to + 1));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    @Test
    void rangesAreCutFromPartialAndWholeReplies() throws Exception {
        byte[] file = new byte[100];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        HttpServer server = serve(ex -> ranged(ex, file, ex.getRequestURI().getPath().equals("/whole")));
        try {
            for (String path : List.of("/partial", "/whole")) {
                String url = base(server) + path;
                // /whole ignores the range and sends all 100 bytes, so Http.get must cut bytes 30
                // to 39 out itself to match /partial.
                assertArrayEquals(Arrays.copyOfRange(file, 30, 40), Http.get(url, 30, 10), path);
                // A range running past the end of the file comes back short.
                assertArrayEquals(Arrays.copyOfRange(file, 90, 100), Http.get(url, 90, 64), path);
                // A length of 0 asks for the whole file.
                assertArrayEquals(file, Http.get(url, 0, 0), path);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void gzipIsDecoded() throws Exception {
        byte[] text = "a tile".getBytes(StandardCharsets.UTF_8);
        byte[] packed = gzip(text);
        // An archive whose entries are gzipped inside the file, with nothing in the headers to say so.
        byte[] archive = new byte[20 + packed.length];
        // The gzip data sits after 20 zero bytes, so the entry starts at offset 20 and no header
        // marks it as gzipped.
        System.arraycopy(packed, 0, archive, 20, packed.length);
        HttpServer server = serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/encoded")) {
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                reply(ex, 200, packed);
            } else {
                ranged(ex, archive, false);
            }
        });
        try {
            assertArrayEquals(text, Http.get(base(server) + "/encoded", 0, 0));
            // Both must come back as the plain text: one decoded because of its header, the other
            // from a slice with no label.
            assertArrayEquals(text, Http.get(base(server) + "/archive", 20, packed.length));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void errorsAreMissingOrFailAfterRetries() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = serve(ex -> {
            asked.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            reply(ex, path.equals("/gone") ? 404 : path.equals("/private") ? 403 : 500, new byte[0]);
        });
        try {
            String base = base(server);
            assertThrows(Http.Missing.class, () -> Http.get(base + "/gone", 0, 0));
            assertThrows(Http.Missing.class, () -> Http.get(base + "/private", 0, 10));
            // 404 and 403 both count as missing, and each is asked only once.
            assertEquals(2, asked.get(), "a missing file is not asked for again");
            IOException broken = assertThrows(IOException.class, () -> Http.get(base + "/broken", 0, 0));
            assertFalse(broken instanceof Http.Missing);
            // A 500 is asked three times: 2 earlier requests plus 3 makes 5.
            assertEquals(5, asked.get(), "a server error is tried three times");
            // Having given up, the server is paused: the next download fails without asking it.
            assertThrows(IOException.class, () -> Http.get(base + "/other", 0, 0));
            assertEquals(5, asked.get());
        } finally {
            server.stop(0);
        }
        IOException refused = assertThrows(IOException.class,
            () -> Http.get("http://127.0.0.1:" + closedPort() + "/x", 0, 0));
        assertFalse(refused instanceof Http.Missing);
    }

    @Test
    void cacheFilesAreReadBackOrAbsent(@TempDir Path dir) {
        Path file = dir.resolve("14").resolve("1").resolve("2.mvt");
        // A file never written reads as null, which differs from the empty array that an empty
        // file gives below.
        assertNull(Http.readCache(file));
        // An empty file is an answer too: nothing there.
        Http.writeCache(file, new byte[0]);
        assertArrayEquals(new byte[0], Http.readCache(file));
    }
}
