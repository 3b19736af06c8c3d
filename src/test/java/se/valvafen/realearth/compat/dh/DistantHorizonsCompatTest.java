package se.valvafen.realearth.compat.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthApi;
import se.valvafen.realearth.lod.LodSampler;

/** The Distant Horizons job: the override registered as Earth loads, and a column of distant terrain. */
class DistantHorizonsCompatTest {

    @Test
    void earthGetsTheOverrideWhichAnswersFromLodSampler() throws Exception {
        MinecraftServer server = TestServer.get().server();
        TestServer.await(0, l -> l.contains(
                "Distant Horizons: distant terrain for realearth:earth comes straight from Real Earth's data"), 5);
        ServerLevel earth = server.getLevel(RealEarth.EARTH);
        assertNull(DhApi.worldGenOverrides.get(server.overworld()));

        // Two by two columns of 8 blocks in the sea 2 km east of the origin.
        RealEarthApi.Column origin = server.submit(() -> RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow()).join();
        int chunkX = Math.floorDiv((int) origin.x() + 2000, 16), chunkZ = Math.floorDiv((int) origin.z(), 16);
        DhApi.Columns data = DhApi.worldGenOverrides.generate(earth, chunkX, chunkZ, (byte) 3, 2).get(60, TimeUnit.SECONDS);
        LodSampler.Column sea = new LodSampler(RealEarth.terrain()).patch(chunkX * 16, chunkZ * 16, 2, 8)[0];

        List<DhApiTerrainDataPoint> column = data.column(0, 0);
        List<String> blocks = column.stream()
                .map(p -> BuiltInRegistries.BLOCK.getKey(((BlockState) p.block().getWrappedMcObject()).getBlock()).toString())
                .toList();
        assertEquals(List.of("minecraft:air", "minecraft:water", sea.surface(), sea.under(), "minecraft:stone"), blocks);
        assertEquals(sea.waterTop() + 2033, column.get(1).topY());
        assertEquals(sea.groundTop() + 2033, column.get(2).topY());
        assertEquals(0, column.get(4).bottomY());
    }
}
