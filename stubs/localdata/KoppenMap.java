// Stand-in for the source of the bundled climate map: writes a KGZ1 map of Köppen classes by band of latitude.
package localdata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Writes {@code koppen.kgz}: 120 pixels a degree, each the index of a Köppen class as the mod
 * numbers them, chosen by latitude alone. Every tile of a tile row is the same, so each row's tiles
 * share one zlib stream.
 *
 * <p>Run: {@code java stubs/localdata/KoppenMap.java [out]} (default
 * {@code src/main/resources/realearth/koppen.kgz}).
 */
public final class KoppenMap {
    private KoppenMap() {}

    private static final int WIDTH = 43200, HEIGHT = 21600, TILE = 360, PER_DEGREE = 120;

    /**
     * Bands from the north pole down: {southern edge in degrees, class index}. EF 30, ET 29,
     * Dfc 27, Dfb 26, Cfb 15, Cfa 14, Csa 8, BWh 4, Aw 3, Af 1, Cfc 16.
     */
    private static final int[][] BANDS = {
        {75, 30}, {66, 29}, {62, 27}, {55, 26}, {45, 15}, {38, 14}, {32, 8}, {18, 4}, {10, 3},
        {-10, 1}, {-18, 3}, {-32, 4}, {-38, 8}, {-45, 15}, {-55, 16}, {-66, 29}, {-91, 30}
    };

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args.length > 0 ? args[0] : "src/main/resources/realearth/koppen.kgz");
        int across = WIDTH / TILE, down = HEIGHT / TILE;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(20 + 8 * across * down);
        head.putInt(0x4B475A31).putInt(WIDTH).putInt(HEIGHT).putInt(TILE).putInt(across * down);
        for (int row = 0; row < down; row++) {
            byte[] tile = new byte[TILE * TILE];
            for (int y = 0; y < TILE; y++) {
                double lat = 90 - (row * TILE + y + 0.5) / PER_DEGREE;
                int k = 0;
                while (lat < BANDS[k][0]) k++;
                Arrays.fill(tile, y * TILE, (y + 1) * TILE, (byte) BANDS[k][1]);
            }
            Deflater d = new Deflater(9);
            d.setInput(tile);
            d.finish();
            // A tile of whole rows of one value shrinks to far below its own size.
            byte[] buf = new byte[tile.length];
            int length = d.deflate(buf);
            d.end();
            for (int i = 0; i < across; i++) head.putInt(data.size()).putInt(length);
            data.write(buf, 0, length);
        }
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (var o = Files.newOutputStream(out)) {
            o.write(head.array());
            data.writeTo(o);
        }
        System.out.println("Wrote " + out + " (" + Files.size(out) + " bytes)");
    }
}
