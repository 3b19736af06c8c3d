/*
 * Writes ten 100,000-byte tiles of staggered age into a temporary folder and checks that DiskCache
 * trims them against a high limit and a low one.
 */
package se.valvafen.realearth.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCacheTest {

    @Test
    void trimDeletesTheOldestFilesDownToLowWater(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            // File i is 10 - i days old.
            Path f = dir.resolve("terrarium/15/1/" + i + ".png");
            Files.createDirectories(f.getParent());
            Files.write(f, new byte[100_000]);
            Files.setLastModifiedTime(f, FileTime.fromMillis(now - (10 - i) * 86_400_000L));
        }
        assertEquals(0, DiskCache.unmanaged(dir, 2_000_000).trimNow(), "under the limit nothing goes");

        DiskCache cache = DiskCache.unmanaged(dir, 500_000);
        // Down to 90 % of the limit: the six oldest go.
        assertEquals(600_000, cache.trimNow());
        for (int i = 0; i < 10; i++) {
            assertEquals(i >= 6, Files.exists(dir.resolve("terrarium/15/1/" + i + ".png")), "file " + i);
        }
        // What remains is measured per top-level folder: 400,000 bytes under terrarium.
        assertEquals(List.of(new DiskCache.Part("terrarium", 400_000)), cache.measure().parts());
    }
}
