/*
 * Tests TileStore against a local HTTP server that returns either one grey 256x256 Terrarium PNG
 * built in memory or always 503. The first test fetches a tile through coordinate wrapping and
 * checks the decoded height and the file written to disk. It then compares prefetch results and
 * opens a second store on a closed port over the same folder. The second test checks that failures
 * give degraded tiles, switch the store offline and stop further requests.
 */
package se.valvafen.realearth.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileStoreTest {

    /** A 256x256 grey Terrarium PNG: grey g stands for g * 257 + g / 256 - 32768 metres. */
    private static byte[] png(int grey) throws IOException {
        // 256 rows, each one filter byte plus 256 grey bytes, hence 257 bytes per row.
        byte[] rows = new byte[256 * 257];
        for (int y = 0; y < 256; y++) {
            // Each row is filter type 0 followed by its pixels.
            Arrays.fill(rows, y * 257 + 1, y * 257 + 257, (byte) grey);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(rows);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeLong(0x89504e470d0a1a0aL);
        // IHDR is 13 bytes. The five left at zero give colour type 0 (greyscale), default
        // compression and filter, and no interlacing, so each pixel is one byte.
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(256).putInt(256).put((byte) 8).array());
        chunk(o, "IDAT", idat.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and its data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    @Test
    void tilesAreDownloadedKeptOnDiskAndPrefetched(@TempDir Path dir) throws Exception {
        byte[] png = png(128);
        HttpServer server = HttpTest.serve(ex -> HttpTest.reply(ex, 200, png));
        TileStore store = new TileStore(HttpTest.base(server) + "/{z}/{x}/{y}.png", dir, 2, 4);
        try {
            // x wraps round the world and y is held at the pole.
            float[] tile = store.tile(15, -1, 40_000).get(10, TimeUnit.SECONDS);
            assertFalse(store.isDegraded(tile));
            // Grey 128 gives 128 * 257 + 128 / 256 - 32768 = 32896 + 0.5 - 32768 = 128.5 metres.
            assertEquals(128.5f, tile[0]);
            // Zoom 15 has 32768 tiles per side, so x -1 wraps to 32767 and y 40000 is held at
            // 32767.
            assertTrue(Files.exists(dir.resolve("15/32767/32767.png")));
            assertEquals(TileStore.Prefetch.CACHED, store.prefetch(15, 32767, 32767));
            // A tile not yet on disk is downloaded; the offline store below reads it back from the
            // same folder.
            assertEquals(TileStore.Prefetch.DOWNLOADED, store.prefetch(14, 3, 4));
        } finally {
            store.close();
            server.stop(0);
        }
        // With nothing to download from, the tiles on disk still serve.
        TileStore offline = new TileStore("http://127.0.0.1:" + HttpTest.closedPort() + "/{z}/{x}/{y}.png", dir, 1, 4);
        try {
            assertFalse(offline.isDegraded(offline.tile(14, 3, 4).get(10, TimeUnit.SECONDS)));
        } finally {
            offline.close();
        }
    }

    @Test
    void failuresGiveStandInsAndPauseDownloads(@TempDir Path dir) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpTest.serve(ex -> {
            asked.incrementAndGet();
            HttpTest.reply(ex, 503, new byte[0]);
        });
        TileStore store = new TileStore(HttpTest.base(server) + "/{z}/{x}/{y}.png", dir, 2, 4);
        try {
            CompletableFuture<float[]> first = store.tile(15, 100, 200);
            // A 503 yields a degraded tile, not a failed future, and it marks the store offline.
            assertTrue(store.isDegraded(first.get(10, TimeUnit.SECONDS)));
            assertTrue(store.offline());
            int tries = asked.get();
            Thread.sleep(100); // the stand-in leaves memory once it is handed out
            CompletableFuture<float[]> again = store.tile(15, 100, 200);
            assertNotSame(first, again);
            // While paused a stand-in comes at once, without asking the server.
            assertTrue(store.isDegraded(again.get(1, TimeUnit.SECONDS)));
            assertTrue(store.isDegraded(store.tile(15, 101, 200).get(1, TimeUnit.SECONDS)));
            // Neither request after the pause reached the server, and no file was written for the
            // failed tile.
            assertEquals(tries, asked.get());
            assertFalse(Files.exists(dir.resolve("15/100/200.png")));
        } finally {
            store.close();
            server.stop(0);
        }
    }
}
