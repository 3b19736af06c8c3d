package se.valvafen.realearth.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthApi;

/** The Jade job: the plugin from the jade entrypoint, asked about blocks with the console's look. */
class RealEarthJadePluginTest {

    /** The lines Jade shows for a block, from the console line {@code look X Y Z}. */
    private static List<String> look(String xyz) {
        // Only the lines Jade would show are kept; other console output is dropped.
        return TestServer.run("look " + xyz).stream().filter(l -> l.startsWith("[Jade] ")).toList();
    }

    @Test
    void buildingOnEarthGivesItsLinesAndOtherWorldsNone() throws InterruptedException {
        MinecraftServer server = TestServer.get().server();
        ServerLevel earth = server.getLevel(RealEarth.EARTH);
        TestServer.tp("59.32941 18.06723");
        RealEarthApi.Column origin = server.submit(() -> RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow()).join();
        // In the building on Lärkgatan's west side 78 m west and 12 m north of the origin, 13 m from the street.
        int x = (int) Math.floor(origin.x()) - 68, z = (int) Math.floor(origin.z()) - 12;
        // Waits up to 300 × 100 ms, 30 s, for place data there; after that the test goes on either
        // way.
        for (int i = 0; i < 300 && server.submit(() -> RealEarthApi.place(earth, x, z).isEmpty()).join(); i++) {
            Thread.sleep(100);
        }
        // Runs on the server thread; getChunk loads the chunk first, so chunkIfReady has it, and x
        // & 15, z & 15 are the column inside it.
        int y = server.submit(() -> {
            earth.getChunk(x >> 4, z >> 4);
            return RealEarth.terrain().chunkIfReady(x >> 4, z >> 4).buildingAt(x & 15, z & 15).floorY;
        }).join();

        List<String> lines = look(x + " " + y + " " + z);
        assertEquals(3, lines.size(), lines::toString);
        assertEquals("[Jade] Offices, storey 1 of 4", lines.get(0));
        assertEquals("[Jade] Lärkgatan, Lindhöjden, Solvarda", lines.get(1));
        // Latitude and longitude to five decimals, then the height in whole metres.
        assertTrue(lines.get(2).matches("\\[Jade] 59\\.329\\d\\d° N, 18\\.06\\d\\d\\d° E, \\d+ m"), lines::toString);

        // Open country 3 km west of the town: where it is, but no building.
        lines = look((x - 3000) + " " + y + " " + z);
        // The line with where the block is comes last.
        assertTrue(lines.getLast().matches("\\[Jade] 59\\.3\\d+° N, 18\\.0\\d+° E, \\d+ m"), lines::toString);
        assertTrue(lines.stream().noneMatch(l -> l.contains("storey")), lines::toString);

        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        // Outside Earth, Jade gets a single line.
        assertEquals(List.of("[Jade] nothing to show for this block"), look("0 63 0"));
    }
}
