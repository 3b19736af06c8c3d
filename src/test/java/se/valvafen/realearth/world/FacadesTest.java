/*
 * Checks how Facades turns colour values into blocks: a wall block, a trim block for corners and a
 * glass flag for facades, and a stair plus full-block pair for roofs. Colours come from Colours
 * constants, from Colours.parse on names or hex strings, or as raw RGB ints. Colours.NONE gives no
 * wall, no roof and no glass.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.osm.Colours;

class FacadesTest {

    @Test
    void facadeColoursPickWallsAndCorners() {
        assertNull(Facades.wall(Colours.NONE));
        assertFalse(Facades.glass(Colours.NONE));
        assertTrue(Facades.glass(Colours.GLASS));
        assertEquals(Blocks.LIGHT_BLUE_STAINED_GLASS, Facades.wall(Colours.GLASS));
        // A blue named colour is still not the GLASS value, so it is not glass.
        assertFalse(Facades.glass(Colours.parse("steelblue")));
        // A material keeps its own blocks.
        assertEquals(Blocks.BRICKS, Facades.wall(Colours.BRICK));
        // trim takes the wall block as well as the colour; a brick wall gets stone brick corners.
        assertEquals(Blocks.STONE_BRICKS, Facades.trim(Blocks.BRICKS, Colours.BRICK));
        // Other colours take the nearest coloured block, with pale corners.
        int yellow = Colours.parse("gold");
        assertEquals(Blocks.YELLOW_CONCRETE, Facades.wall(yellow));
        // A colour without a material of its own gets white concrete corners on its yellow
        // concrete wall.
        assertEquals(Blocks.WHITE_CONCRETE, Facades.trim(Facades.wall(yellow), yellow));
        assertEquals(Blocks.RED_TERRACOTTA, Facades.wall(Colours.parse("#8c3b2c")));
    }

    @Test
    void roofColoursPickTheirRoofing() {
        assertNull(Facades.roof(Colours.NONE));
        // Each roof pair holds the stair block first and the full block second.
        assertArrayEquals(new Block[] {Blocks.BRICK_STAIRS, Blocks.BRICKS}, Facades.roof(0xA0442B));
        assertArrayEquals(new Block[] {Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES}, Facades.roof(Colours.parse("darkslategray")));
        assertArrayEquals(new Block[] {Blocks.OXIDIZED_CUT_COPPER_STAIRS, Blocks.OXIDIZED_CUT_COPPER}, Facades.roof(0x5FA58A));
    }
}
