package se.valvafen.realearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;

/** The play-test: to 59.33, 18.07 in creative mode, a flight east, then the client stops. */
class PlayTestTest {

    @Test
    void takesThePlayerThereFliesEastAndStops() throws Exception {
        // These are read at start, so they must be set before the client starts.
        System.setProperty("realearth.playtest", "59.33,18.07");
        // The 2 and 20 match the two seconds at 20 blocks a second checked below.
        System.setProperty("realearth.flight", "2,20,90");
        Main.Running client = TestClient.start();
        // The field is taken while the client runs, for its projection after the client stops.
        TestClient.await(() -> RealEarth.terrain() != null, 10, "No terrain");
        TerrainField field = RealEarth.terrain();
        // The play test stops the client itself; this waits up to 90 s.
        client.thread().join(90_000);
        assertFalse(client.thread().isAlive(), "The client did not stop");

        ServerPlayer player = client.player();
        assertEquals(GameType.CREATIVE, player.gameMode());
        assertSame(RealEarth.EARTH, player.level().dimension());
        assertTrue(player.getAbilities().flying);
        // Two seconds at 20 blocks a second due east of where the teleport put the player, within
        // the 24 blocks the teleport may move to find open ground.
        double x = field.projection().blockX(59.33, 18.07), z = field.projection().blockZ(59.33);
        // 40 blocks east. The tolerance of 25 covers the 24 blocks the teleport may move.
        assertEquals(x + 40, player.getX(), 25);
        assertEquals(z, player.getZ(), 25);
    }
}
