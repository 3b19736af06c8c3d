package se.valvafen.realearth.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import localdata.DataServer;
import localdata.Start;
import net.minecraft.client.main.Main;

/**
 * The stand-in client with its integrated server, against the local data server, for the client
 * job tests. The mod starts once a JVM, so each client test class runs in a JVM of its own (the
 * client-test run in pom.xml) with its own game folder.
 */
final class TestClient {
    private TestClient() {
    }

    /** Starts the local data server and then the client on a fresh game folder pointed at it. */
    static Main.Running start() throws IOException {
        Path game = Files.createTempDirectory("realearth-client");
        // Set before the start, so the mod uses this game folder.
        System.setProperty("realearth.host.gameDir", game.toString());
        // The data server is never stopped; it lasts as long as the JVM.
        Start.pointAt(game.resolve("config/realearth.json"), DataServer.start(0, null).getAddress().getPort());
        return Main.start(Path.of("saves", "world"), false, 0, "Tester");
    }

    /** Waits up to the given seconds for the condition; fails with the message if it never holds. */
    static void await(BooleanSupplier done, int seconds, String message) throws InterruptedException {
        // The condition is checked at least once. The long literal keeps seconds × 10⁹ from
        // overflowing an int.
        for (long until = System.nanoTime() + seconds * 1_000_000_000L; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.nanoTime() > until) throw new AssertionError(message);
        }
    }
}
