/*
 * Runs the screenshot tour limited to one named shot, in a client started just for this class, and
 * waits up to 90 s for the client thread to end. The player must then be a spectator on Earth, and
 * the picture saved in the screenshots folder must be 854 by 480 pixels.
 */
package se.valvafen.realearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;

/** The screenshot tour, with one shot: there as a spectator, the picture saved, and the client stops. */
class ShotTourTest {

    @Test
    void savesTheOneShotAndStops() throws Exception {
        // The properties are set before TestClient.start, so the client reads them as it starts.
        System.setProperty("realearth.shots", "true");
        System.setProperty("realearth.shotOnly", "stockholm");
        System.setProperty("realearth.shotTicks", "20");
        Main.Running client = TestClient.start();
        // join returns after 90 s even if the client still runs, hence the isAlive check.
        client.thread().join(90_000);
        assertFalse(client.thread().isAlive(), "The client did not stop");

        assertEquals(GameType.SPECTATOR, client.player().gameMode());
        assertSame(RealEarth.EARTH, client.player().level().dimension());
        BufferedImage shot = ImageIO.read(FabricLoader.getInstance().getGameDir()
                .resolve("screenshots/realearth-stockholm.png").toFile());
        assertEquals(854, shot.getWidth());
        assertEquals(480, shot.getHeight());
    }
}
