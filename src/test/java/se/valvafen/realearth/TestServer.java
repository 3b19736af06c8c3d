package se.valvafen.realearth;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import localdata.DataServer;
import localdata.Start;
import net.minecraft.server.Main;

/**
 * The program as a player meets it, for job tests: the local data server, and the stand-in
 * dedicated server with the mod loaded and pointed at it, one operator player joined. Started
 * once per test run; everything printed is kept, so tests can wait for lines.
 */
public final class TestServer {
    /**
     * Filled by Tee from any printing thread. It is guarded by its own lock rather than the class
     * lock.
     */
    private static final List<String> LINES = new ArrayList<>();
    private static Path gameDir;
    private static HttpServer data;
    private static int dataPort;
    private static Main.Running running;
    private static String world;
    /**
     * world and hybrid describe the running server; get compares them to decide whether it can be
     * reused.
     */
    private static boolean hybrid;

    private TestServer() {
    }

    /** The running split-world server, started if need be. */
    public static Main.Running get() {
        // A non-hybrid server on the world folder named "world".
        return get(false);
    }

    /** The running server of the kind asked for; a server of the other kind is stopped first. */
    public static synchronized Main.Running get(boolean hybridWorld) {
        return get(hybridWorld ? "hybrid" : "world", hybridWorld);
    }

    /**
     * The running server on the named world folder of the game folder; a server on another is
     * stopped first. A test may write the world's files before its first start.
     */
    public static synchronized Main.Running get(String worldName, boolean hybridWorld) {
        // Same folder and kind: the one server is shared by all tests that ask for it.
        if (running != null && worldName.equals(world) && hybrid == hybridWorld) return running;
        try {
            // Only one server runs at a time.
            if (running != null) running.stop();
            // The game folder and data server are made once, before the first server reads the
            // config.
            if (data == null) start();
            world = worldName;
            hybrid = hybridWorld;
            running = Main.start(Path.of(worldName), hybridWorld, 0, "Tester");
            return running;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the running server; the next {@link #get} starts a new one. */
    public static synchronized void stop() {
        if (running != null) running.stop();
        running = null;
    }

    /** The game folder the server runs in. */
    public static Path gameDir() {
        get();
        // get first, since gameDir is only set once the server has started.
        return gameDir;
    }

    /** The local data server's port. */
    public static int dataPort() {
        get();
        return dataPort;
    }

    /** Stops the local data server, as if the network were down. */
    public static synchronized void stopData() {
        get();
        // stop(0) closes at once. dataPort is kept so startData can reopen on the same port the
        // config points at.
        data.stop(0);
    }

    /** Starts the local data server again on its port, and waits until the mod's downloads are no longer paused. */
    public static void startData() throws IOException, InterruptedException {
        synchronized (TestServer.class) {
            // The same port again, since the mod's config still names it.
            data = DataServer.start(dataPort, null);
        }
        // Waits up to 400 × 100 ms = 40 s, then returns either way without failing.
        for (int i = 0; i < 400 && RealEarth.terrain() != null && RealEarth.terrain().store().offline(); i++) {
            Thread.sleep(100);
        }
    }

    private static void start() throws IOException {
        gameDir = Files.createTempDirectory("realearth-test");
        // These properties must be set before the server starts, for the mod to see them.
        System.setProperty("realearth.host.gameDir", gameDir.toString());
        // Jade and Distant Horizons are present, so their jobs run on the same server as the others.
        System.setProperty("realearth.host.mods", "jade,distanthorizons");
        // Sends log output to standard out, so await can find log lines through the Tee.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Replaces stdout before anything prints, so every later line is kept.
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port.
        data = DataServer.start(0, null);
        dataPort = data.getAddress().getPort();
        // The config is written before the first server reads it.
        Start.pointAt(gameDir.resolve("config/realearth.json"), dataPort);
    }

    /** How many lines have been printed so far; a mark for {@link #await}. */
    public static int mark() {
        synchronized (LINES) {
            return LINES.size();
        }
    }

    /** The lines printed since a mark. */
    public static List<String> since(int mark) {
        synchronized (LINES) {
            // A copy, so callers can go through it while the Tee keeps adding lines.
            return new ArrayList<>(LINES.subList(mark, LINES.size()));
        }
    }

    /** Runs a console line as the player, on the server running now, and returns what was printed while it ran. */
    public static List<String> run(String line) {
        Main.Running now;
        synchronized (TestServer.class) {
            // The lock only guards reading running. The command runs outside it, so other threads
            // can still call get.
            now = running != null ? running : get();
        }
        int mark = mark();
        // Waits for the command to finish. Lines printed afterwards by other threads are not
        // included.
        now.run(line).join();
        return since(mark);
    }

    /** Runs /earth tp as the player, waits for the welcome, and returns what was printed since the command. */
    public static List<String> tp(String latLon) {
        int mark = mark();
        run("earth tp " + latLon);
        // 120 s allows for the downloads and generation a new place may need.
        await(mark, l -> l.contains("Welcome to"), 120);
        return since(mark);
    }

    /** Waits up to the given seconds for a line printed since the mark that passes the test. */
    public static String await(int mark, Predicate<String> test, int seconds) {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < until) {
            // Every pass searches all lines since the mark, so a line printed between passes is
            // not missed.
            for (String line : since(mark)) if (test.test(line)) return line;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt is kept for the caller, and the wait ends with the assertion
                // below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("Nothing printed passed the test in " + seconds + " s; printed: " + since(mark));
    }

    /** Keeps each printed line as well as printing it. */
    private static final class Tee extends OutputStream {
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) {
            out.write(b);
            if (b == '\n') {
                synchronized (LINES) {
                    LINES.add(line.toString(StandardCharsets.UTF_8).stripTrailing());
                }
                line.reset();
            } else {
                line.write(b);
            }
        }
    }
}
