/*
 * Teleports the test player into a town's flats, removes the villagers already there, and waits
 * for villagers tagged with Townsfolk.TAG to appear. It then keeps their chunks loaded, moves the
 * player away, and waits until no tagged villager is left. Only tagged villagers count, and
 * townsfolk queries for them on the server thread.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;

/** Villagers come home to the beds of the made-up town's flats, and leave when nobody is near. */
class TownsfolkTest {
    private static List<? extends Villager> townsfolk(MinecraftServer server, ServerLevel earth) {
        // The query runs on the server thread through submit and join, and the test thread only
        // reads the returned list.
        return server.submit(() -> earth.getEntities(EntityType.VILLAGER, v -> v.entityTags().contains(Townsfolk.TAG))).join();
    }

    @Test
    void villagersComeHomeAndLeave() throws Exception {
        MinecraftServer server = TestServer.get().server();
        TestServer.tp("59.33290 18.06719");
        ServerLevel earth = RealEarth.earthLevel(server);
        BlockPos at = TestServer.get().player().blockPosition();
        Thread.sleep(3000);
        // The villagers generation put in the flats fill the beds' room for townsfolk: they go first.
        long beds = server.submit(() -> {
            // Villagers within 64 blocks across and 2000 up or down are discarded, and home points
            // within 56 are counted only for the failure message.
            earth.getEntitiesOfClass(Villager.class, new AABB(at).inflate(64, 2000, 64)).forEach(Villager::discard);
            return earth.getPoiManager().getInSquare(t -> t.is(PoiTypes.HOME), at, 56, PoiManager.Occupancy.ANY).count();
        }).join();
        // The loop polls every 200 ms for up to 30 seconds for the first tagged villager.
        long until = System.currentTimeMillis() + 30_000;
        while (townsfolk(server, earth).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(200);
        List<? extends Villager> came = townsfolk(server, earth);
        assertTrue(!came.isEmpty(), beds + " beds round " + at);

        // Everyone goes far away; the chunks the villagers are in stay loaded meanwhile.
        for (Villager v : came) server.submit(() -> earth.setChunkForced(v.blockPosition().getX() >> 4,
                v.blockPosition().getZ() >> 4, true)).join();
        TestServer.tp("59.3400 18.0650");
        // The loop allows up to 15 seconds for every tagged villager to leave, and the size check
        // then requires that none remain.
        until = System.currentTimeMillis() + 15_000;
        while (!townsfolk(server, earth).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(200);
        assertEquals(0, townsfolk(server, earth).size());
        // Forced loading is released at each villager's last known position, which is where it was
        // set.
        for (Villager v : came) server.submit(() -> earth.setChunkForced(v.blockPosition().getX() >> 4,
                v.blockPosition().getZ() >> 4, false)).join();
    }
}
