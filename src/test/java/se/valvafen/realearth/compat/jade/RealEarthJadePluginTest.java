package se.valvafen.realearth.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthApi;

import snownee.jade.JadeHost;

/** The Jade job: the plugin from the jade entrypoint, asked about blocks on the stand-in server. */
class RealEarthJadePluginTest {

    @Test
    void buildingOnEarthGivesItsLinesAndOtherWorldsNone() throws InterruptedException {
        MinecraftServer server = TestServer.get().server();
        ServerLevel earth = server.getLevel(RealEarth.EARTH);
        RealEarthApi.Column origin = server.submit(() -> RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow()).join();
        // In the building on Lärkgatan's west side 78 m west and 12 m north of the origin, 13 m from the street.
        int x = (int) Math.floor(origin.x()) - 68, z = (int) Math.floor(origin.z()) - 12;
        for (int i = 0; i < 300 && server.submit(() -> RealEarthApi.place(earth, x, z).isEmpty()).join(); i++) {
            Thread.sleep(100);
        }
        List<String> lines = server.submit(() -> {
            earth.getChunk(x >> 4, z >> 4);
            int y = RealEarth.terrain().chunkIfReady(x >> 4, z >> 4).buildingAt(x & 15, z & 15).floorY;
            return JadeHost.get().tooltip(earth, new BlockPos(x, y, z));
        }).join();

        assertEquals(3, lines.size(), lines::toString);
        assertEquals("Offices, storey 1 of 4", lines.get(0));
        assertEquals("Lärkgatan, Lindhöjden, Solvarda", lines.get(1));
        assertTrue(lines.get(2).matches("59\\.329\\d\\d° N, 18\\.06\\d\\d\\d° E, \\d+ m"), lines::toString);

        BlockPos spawn = server.overworld().getRespawnData().globalPos().pos();
        assertEquals(List.of(), server.submit(() -> JadeHost.get().tooltip(server.overworld(), spawn)).join());
    }
}
