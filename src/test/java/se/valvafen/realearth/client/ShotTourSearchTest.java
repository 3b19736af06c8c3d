package se.valvafen.realearth.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;

/** The shot tour's search for an indoor spot, on the stand-in server. */
class ShotTourSearchTest {

    @Test
    void theTunnelShotFindsTheRailTunnelUnderTheHill() throws Exception {
        var server = TestServer.get();
        TerrainField field = RealEarth.terrain();
        // The local data's rail tunnel runs under the hill 1550 m west and 1180 m north of the start.
        double lat = 59.3293 + 1180 / 111_200.0, lon = 18.0686 - 1550 / 56_800.0;
        int x = (int) field.projection().blockX(lat, lon), z = (int) field.projection().blockZ(lat);
        BlockPos spot = ShotTour.findInterior(server.server().getLevel(RealEarth.EARTH), field, x, z,
                "tunnel", new float[1]);
        assertNotNull(spot, "no rail tunnel found");
        // >> 4 gives the chunk and & 15 the column within it. Waits up to 30 s for the chunk.
        ChunkTerrain chunk = field.chunkBlocking(spot.getX() >> 4, spot.getZ() >> 4, 30);
        assertTrue(Ways.isRail(chunk.tunnelKind[ChunkTerrain.index(spot.getX() & 15, spot.getZ() & 15)]));
    }
}
