package se.valvafen.realearth.client;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import se.valvafen.realearth.RealEarth;

/**
 * In-process play-test (-Drealearth.playtest=LAT,LON): once the world is in,
 * make the player an operator in creative mode and teleport them to the
 * coordinates.
 */
final class PlayTest {
    private PlayTest() {
    }

    private static boolean done;
    private static int ticks;

    static void install(String place) {
        // Expects "LAT,LON"; fewer parts or non-numbers throw at startup.
        String[] parts = place.split(",");
        double lat = Double.parseDouble(parts[0].trim());
        double lon = Double.parseDouble(parts[1].trim());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick(mc, lat, lon));
    }

    private static void tick(Minecraft mc, double lat, double lon) {
        var server = mc.getSingleplayerServer();
        if (mc.player == null || server == null || RealEarth.terrain() == null) {
            return;
        }
        // Give the world a couple of seconds before sending the player anywhere.
        if (++ticks < 40) {
            return;
        }

        if (done) {
            fly(mc, server);
            return;
        }
        // Set before queueing the commands so they are sent only once.
        done = true;

        // Commands run on the server thread; the first player is taken to be the one playing.
        server.execute(() -> {
            var player = server.getPlayerList().getPlayers().get(0);
            server.getPlayerList().op(player.nameAndId());
            var source = server.createCommandSourceStack();
            Consumer<String> command = text -> server.getCommands().performPrefixedCommand(source, text);
            String name = player.getGameProfile().name();
            command.accept("gamemode creative " + name);
            // Always the same time of day, whatever the clock was.
            command.accept("time set morning");
            command.accept(String.format(Locale.ROOT, "execute as %s run earth tp %.6f %.6f", name, lat, lon));
        });
    }

    /**
     * Then fly a level line 60 blocks above the start at a steady speed, and
     * stop the game when done. The motion happens server-side. Set
     * -Drealearth.flight=SECONDS,BPS,DEG.
     */
    private static int flown = -1;
    private static double[] from;

    private static void fly(Minecraft mc, IntegratedServer server) {
        String flight = System.getProperty("realearth.flight", "");
        // Flight starts only after 240 ticks, 200 after the teleport is sent.
        if (flight.isEmpty() || ticks < 240) {
            return;
        }
        String[] parts = flight.split(",");
        int seconds = Integer.parseInt(parts[0].trim());
        double speed = Double.parseDouble(parts[1].trim());
        double heading = Math.toRadians(Double.parseDouble(parts[2].trim()));

        if (flown < 0) {
            // Turns the perf log on at 5 seconds for the flight.
            RealEarth.config().perfLogSeconds = 5;
            // Taken once on the first flight tick; every later step is measured from here.
            from = new double[]{mc.player.getX(), mc.player.getY() + 60, mc.player.getZ()};
            RealEarth.LOGGER.info("[flight] {} s at {} blocks/s, heading {}, from {}, {}, {}", seconds, speed,
                    parts[2].trim(), (int) from[0], (int) from[1], (int) from[2]);
        }
        flown++;
        // seconds*20 steps, then the game stops exactly once on the step after.
        if (flown > seconds * 20) {
            if (flown == seconds * 20 + 1) {
                RealEarth.LOGGER.info("[flight] done");
                mc.stop();
            }
            return;
        }

        // Distance grows by speed/20 blocks per tick, e.g. 20 blocks/s moves 1 block a tick.
        double distance = speed / 20 * flown;
        double x = from[0] + Math.sin(heading) * distance;
        // Heading 0 is north, toward negative z; 90 is east, toward positive x.
        double z = from[2] - Math.cos(heading) * distance;
        server.execute(() -> {
            var player = server.getPlayerList().getPlayers().get(0);
            player.getAbilities().flying = true;
            // Height stays at the start plus 60, so the line stays level whatever the ground does.
            player.teleportTo(x, from[1], z);
        });
    }
}
