/*
 * Checks the public API at one spot on Earth and its empty answers in the overworld. The player is
 * teleported to the shop and the welcome line is awaited before any query. The test then goes
 * round trips between latitude and longitude and block coordinates, and between metres and Y,
 * before polling for place data. The building query runs on the server thread through submit.
 */
package se.valvafen.realearth.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;

/** The API answers on Earth, at the made-up town, and is empty in the overworld. */
class RealEarthApiTest {
    @Test
    void answersOnEarthAndNowhereElse() throws Exception {
        MinecraftServer server = TestServer.get().server();
        // The bookshop, on a street corner of the town.
        TestServer.tp("59.32941 18.06723");
        ServerLevel earth = RealEarth.earthLevel(server);
        ServerLevel overworld = server.overworld();
        RealEarthApi.Column shop = RealEarthApi.toBlock(earth, 59.32941, 18.06723).orElseThrow();
        // Flooring maps fractional block coordinates, negative ones too, to the block that
        // contains them.
        int x = (int) Math.floor(shop.x()), z = (int) Math.floor(shop.z());
        // Converting the block position back must give the same point to within 1e-6 degrees.
        RealEarthApi.LatLon back = RealEarthApi.latLon(earth, shop.x(), shop.z()).orElseThrow();
        assertEquals(59.32941, back.latitude(), 1e-6);
        assertEquals(18.06723, back.longitude(), 1e-6);
        double ground = RealEarthApi.groundMeters(earth, x, z).orElseThrow();
        // Ground metres to Y and back through elevationMeters must return the same metres, so the
        // two conversions are inverses at this column.
        double y = RealEarthApi.yOf(earth, ground, z).orElseThrow();
        assertEquals(ground, RealEarthApi.elevationMeters(earth, y, z).orElseThrow(), 1e-6);

        // Place data may be empty just after the teleport, so this polls every 200 ms for up to 30
        // s before the checks.
        long until = System.currentTimeMillis() + 30_000;
        while (RealEarthApi.place(earth, shop.x(), shop.z()).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(200);
        assertEquals("Solvarda", RealEarthApi.place(earth, shop.x(), shop.z()).orElseThrow().town());
        assertTrue(RealEarthApi.place(earth, shop.x(), shop.z()).orElseThrow().capital());
        // A street is looked for 24 and 20 blocks east of the shop; either one being present
        // passes.
        assertTrue(RealEarthApi.street(earth, x + 24, z).isPresent() || RealEarthApi.street(earth, x + 20, z).isPresent());
        // The block asked about is two above the rounded ground Y, and the call is made on the
        // server thread through submit and join.
        RealEarthApi.Building building = server.submit(() ->
                RealEarthApi.building(earth, new BlockPos(x, (int) Math.round(y) + 2, z))).join().orElseThrow();
        assertTrue(building.floors() >= 1, building.toString());

        assertTrue(RealEarthApi.isEarth(earth));
        assertFalse(RealEarthApi.isEarth(overworld));
        // Every query on the overworld must come back empty.
        assertTrue(RealEarthApi.latLon(overworld, 0, 0).isEmpty() && RealEarthApi.toBlock(overworld, 0, 0).isEmpty()
                && RealEarthApi.elevationMeters(overworld, 64, 0).isEmpty() && RealEarthApi.yOf(overworld, 0, 0).isEmpty()
                && RealEarthApi.groundMeters(overworld, 0, 0).isEmpty() && RealEarthApi.place(overworld, 0, 0).isEmpty()
                && RealEarthApi.street(overworld, 0, 0).isEmpty() && RealEarthApi.building(overworld, BlockPos.ZERO).isEmpty());
    }
}
