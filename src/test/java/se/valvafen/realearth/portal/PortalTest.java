/*
 * Exercises the lapis portal on the test server. Frames are built with fill commands at z 100 in
 * the overworld and lit by using the activator on the bottom frame block. Each lit opening is then
 * checked block by block on the server thread. One test travels to Earth and back and checks the
 * stored entry point. The others break a lit frame, try a stone frame and a frame with a gap, and
 * try lighting in a hybrid world, where the player is told they are already on Earth.
 */
package se.valvafen.realearth.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;

/** Lighting a lapis frame, travelling both ways, and the frame's collapse, on the stand-in server. */
class PortalTest {
    /** Builds a lapis ring in the overworld round an opening of w by h at x, y, 100, and gives the activator. */
    private static void frame(int x, int y, int w, int h, String block) {
        // Fills a solid rectangle one block larger on each side, then hollows the w by h opening
        // with air, leaving a one-block ring; 2 by 3 at 101, 64 puts lapis from 100, 63 to 103,
        // 67.
        TestServer.run("execute in minecraft:overworld run fill " + (x - 1) + " " + (y - 1) + " 100 " + (x + w) + " "
                + (y + h) + " 100 " + block);
        TestServer.run("execute in minecraft:overworld run fill " + x + " " + y + " 100 " + (x + w - 1) + " "
                + (y + h - 1) + " 100 minecraft:air");
        TestServer.run("give minecraft:globe_banner_pattern");
    }

    private static boolean portal(int x, int y) {
        ServerLevel overworld = TestServer.get().server().overworld();
        // Reads the block on the server thread through submit and join, not from the test thread.
        return TestServer.get().server().submit(() -> overworld.getBlockState(new BlockPos(x, y, 100)).is(RealEarth.PORTAL)).join();
    }

    @Test
    void lightTravelAndReturn() throws Exception {
        Main.Running server = TestServer.get();
        TestServer.run("execute in minecraft:overworld run tp 90.5 64 90.5");
        frame(101, 64, 2, 3, "minecraft:lapis_block");
        // Y 63 is the frame's bottom edge under the opening; 101, 64 and 102, 66 are the opening's
        // opposite corners.
        List<String> lit = TestServer.run("use 101 63 100 up");
        assertTrue(String.join("\n", lit).contains("block.end_portal.spawn"), lit.toString());
        assertTrue(portal(101, 64) && portal(102, 66));

        int mark = TestServer.mark();
        TestServer.run("execute in minecraft:overworld run tp 101.5 64 100.5");
        TestServer.await(mark, l -> l.contains("block.portal.travel"), 60);
        ServerLevel earth = server.server().getLevel(RealEarth.EARTH);
        assertEquals(earth, server.player().level());
        // The overworld portal's position is saved, so the file mentions x 101.
        assertTrue(Files.readString(TestServer.gameDir().resolve("world/realearth-portals.json")).contains("101"));
        int dx = (int) Math.floor(server.player().getX()) - RealEarth.terrain().startX();
        // Arrival must be within 17 blocks of 101 blocks east of Earth's start.
        assertTrue(Math.abs(dx - 101) <= 17, "arrived " + dx + " blocks east of the start");

        // Out of the Earth portal and back in: home to the stored entry point.
        double px = server.player().getX(), py = server.player().getY(), pz = server.player().getZ();
        // Steps 3 blocks south, out of the Earth-side portal, and waits a second before stepping
        // back in.
        TestServer.run(String.format(java.util.Locale.ROOT, "tp %.1f %.1f %.1f", px, py, pz + 3));
        Thread.sleep(1000);
        mark = TestServer.mark();
        TestServer.run(String.format(java.util.Locale.ROOT, "tp %.1f %.1f %.1f", px, py, pz));
        TestServer.await(mark, l -> l.contains("block.portal.travel"), 60);
        assertEquals(server.server().overworld(), server.player().level());
        // Back near x 101: getX() - 0.5 turns 101.5 into 101, with one block of slack.
        assertEquals(101, Math.round(server.player().getX() - 0.5), 1);
    }

    @Test
    void breakingTheFrameCollapsesThePortal() {
        frame(111, 64, 3, 4, "minecraft:lapis_block");
        TestServer.run("execute in minecraft:overworld run tp 108.5 64 108.5");
        TestServer.run("use 111 63 100 up");
        // The 3 by 4 opening spans x 111 to 113 and y 64 to 67, so 113, 67 is its top corner.
        assertTrue(portal(113, 67));
        // X 110 is the ring's left side, x - 1.
        TestServer.run("break 110 65 100");
        assertFalse(portal(111, 64) || portal(113, 67));
    }

    @Test
    void brokenOrWrongFramesStayDark() {
        TestServer.run("execute in minecraft:overworld run tp 118.5 64 108.5");
        frame(121, 64, 2, 3, "minecraft:stone");
        TestServer.run("use 121 63 100 up");
        assertFalse(portal(121, 64));
        frame(131, 64, 2, 3, "minecraft:lapis_block");
        // X 133 is the ring's right side, x + w; removing this block leaves a gap in the ring.
        TestServer.run("execute in minecraft:overworld run setblock 133 65 100 minecraft:air");
        TestServer.run("use 131 63 100 up");
        assertFalse(portal(131, 64));
    }

    @Test
    void hybridWorldRefusesToLight() {
        try {
            TestServer.get(true);
            // The frame goes at the player's own height in the hybrid world, read on the server
            // thread.
            int y = TestServer.get(true).server().submit(() -> TestServer.get(true).player().blockPosition().getY()).join();
            frame(141, y, 2, 3, "minecraft:lapis_block");
            String out = String.join("\n", TestServer.run("use 141 " + (y - 1) + " 100 up"));
            assertTrue(out.contains("You are already on Earth."), out);
        } finally {
            // Goes back to the non-hybrid server, even if the assertion fails.
            TestServer.get(false);
        }
    }
}
