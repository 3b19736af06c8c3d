package se.valvafen.realearth.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import se.valvafen.realearth.osm.Colours;

/**
 * Blocks for the colours the map gives buildings: facade colours become wall and corner blocks,
 * roof colours a stair course with its full block. A colour is matched to the nearest of a set of
 * reference colours: the building materials of {@link Colours}, which keep their own material, and
 * the colours of the plain coloured blocks.
 */
public final class Facades {

    /** A reference colour with the wall and corner blocks it stands for. */
    private record Wall(int rgb, Block wall, Block trim) {
    }

    /** A reference colour with the stair course and full block of a roof in it. */
    private record Roof(int rgb, Block stairs, Block full) {
    }

    /**
     * Materials first, then concrete and terracotta in the colours of their blocks. Coloured walls
     * have no corner block of their own: see {@link #trim}.
     */
    private static final Wall[] WALLS = {
        new Wall(Colours.BRICK, Blocks.BRICKS, Blocks.STONE_BRICKS),
        new Wall(Colours.PLASTER, Blocks.WHITE_CONCRETE, Blocks.LIGHT_GRAY_CONCRETE),
        new Wall(Colours.WOOD, Blocks.OAK_PLANKS, Blocks.OAK_LOG),
        new Wall(Colours.CONCRETE, Blocks.LIGHT_GRAY_CONCRETE, Blocks.GRAY_CONCRETE),
        new Wall(Colours.METAL, Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE),
        new Wall(Colours.STONE, Blocks.STONE_BRICKS, Blocks.POLISHED_ANDESITE),
        new Wall(Colours.MUD, Blocks.MUD_BRICKS, Blocks.SPRUCE_LOG),
        new Wall(Colours.CEMENT_BLOCK, Blocks.POLISHED_ANDESITE, Blocks.STONE_BRICKS),
        new Wall(Colours.TIMBER_FRAMING, Blocks.WHITE_TERRACOTTA, Blocks.SPRUCE_LOG),
        // Sandstone for the pale ochre so common on old town fronts.
        new Wall(0xD8CB9B, Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE),
        new Wall(0xCFD5D6, Blocks.WHITE_CONCRETE, null), new Wall(0xE06101, Blocks.ORANGE_CONCRETE, null),
        new Wall(0xA9309F, Blocks.MAGENTA_CONCRETE, null), new Wall(0x2489C7, Blocks.LIGHT_BLUE_CONCRETE, null),
        new Wall(0xF1AF15, Blocks.YELLOW_CONCRETE, null), new Wall(0x5EA918, Blocks.LIME_CONCRETE, null),
        new Wall(0xD5658F, Blocks.PINK_CONCRETE, null), new Wall(0x36393D, Blocks.GRAY_CONCRETE, null),
        new Wall(0x7D7D73, Blocks.LIGHT_GRAY_CONCRETE, null), new Wall(0x157788, Blocks.CYAN_CONCRETE, null),
        new Wall(0x64209C, Blocks.PURPLE_CONCRETE, null), new Wall(0x2D2F8F, Blocks.BLUE_CONCRETE, null),
        new Wall(0x603C20, Blocks.BROWN_CONCRETE, null), new Wall(0x495B24, Blocks.GREEN_CONCRETE, null),
        new Wall(0x8E2121, Blocks.RED_CONCRETE, null), new Wall(0x080A0F, Blocks.BLACK_CONCRETE, null),
        new Wall(0x985E43, Blocks.TERRACOTTA, null), new Wall(0xA15325, Blocks.ORANGE_TERRACOTTA, null),
        new Wall(0x8F3D2E, Blocks.RED_TERRACOTTA, null), new Wall(0x4D3323, Blocks.BROWN_TERRACOTTA, null),
        new Wall(0xBA8523, Blocks.YELLOW_TERRACOTTA, null), new Wall(0xD1B2A1, Blocks.WHITE_TERRACOTTA, null),
        new Wall(0x876B62, Blocks.LIGHT_GRAY_TERRACOTTA, null),
    };

    /** The roofing materials the map names (see OsmDetail's roof materials), in their colours. */
    private static final Roof[] ROOFS = {
        new Roof(0x4A4E55, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES),          // slate
        new Roof(0xA0442B, Blocks.BRICK_STAIRS, Blocks.BRICKS),                            // tiles
        new Roof(0x8A8F96, Blocks.POLISHED_ANDESITE_STAIRS, Blocks.POLISHED_ANDESITE),     // metal
        new Roof(0x5FA58A, Blocks.OXIDIZED_CUT_COPPER_STAIRS, Blocks.OXIDIZED_CUT_COPPER), // copper
        new Roof(0xB59A5A, Blocks.OAK_STAIRS, Blocks.OAK_PLANKS),                          // thatch
        new Roof(0x6B4A2B, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_PLANKS),                    // wood
        new Roof(0x9A9A96, Blocks.STONE_BRICK_STAIRS, Blocks.STONE_BRICKS),                // concrete
        new Roof(0x4F7A32, Blocks.MOSSY_COBBLESTONE_STAIRS, Blocks.MOSSY_COBBLESTONE),     // grass
    };

    /** How near a colour must lie to the glass reference to count as a glass facade. */
    private static final double GLASS_NEAR = 40;

    private Facades() {
    }

    /** Whether a facade colour is glass: a curtain wall, not a coloured one. */
    public static boolean glass(int colour) {
        // Colours.NONE is ruled out first, whatever its value, so it never counts as glass. The
        // test is strict, so a distance of exactly 40 is not glass: a difference of 20 in green
        // alone gives sqrt(4 * 20 * 20) = 40.
        return colour != Colours.NONE && distance(colour, Colours.GLASS) < GLASS_NEAR;
    }

    /** The wall block for a facade colour, or null for {@link Colours#NONE}. */
    public static Block wall(int colour) {
        // Only NONE gives null. Any other int gets a block, even one far from every reference.
        if (colour == Colours.NONE) return null;
        // Glass gets the curtain wall's own glass, so the wall reads as what the painter builds.
        return glass(colour) ? Blocks.LIGHT_BLUE_STAINED_GLASS : nearest(colour).wall();
    }

    /**
     * The corner-post block to pair with a wall of that colour: a material's own trim, and on
     * coloured walls pale corners, light grey on a white wall.
     */
    public static Block trim(Block wall, int colour) {
        // The corner follows the reference nearest the colour, not the wall passed in. The wall
        // only decides the fallback for coloured references, which have no trim.
        Block trim = nearest(colour).trim();
        if (trim != null) return trim;
        // A white corner on a white wall would not show, so white concrete gets light grey
        // corners.
        return wall == Blocks.WHITE_CONCRETE ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_CONCRETE;
    }

    /** The stair block and full block of a roof in that colour, or null for {@link Colours#NONE}. */
    public static Block[] roof(int roofColour) {
        if (roofColour == Colours.NONE) return null;
        // Starting from the first entry with a strict comparison keeps the earlier entry on a tie,
        // so the order of ROOFS breaks ties.
        Roof best = ROOFS[0];
        for (Roof r : ROOFS) if (distance(roofColour, r.rgb()) < distance(roofColour, best.rgb())) best = r;
        // A new array each call, stairs first and full block second, so a caller may change it
        // freely.
        return new Block[] { best.stairs(), best.full() };
    }

    /**
     * Every colour has a nearest reference, so this never returns null. Only the trim of the
     * coloured entries is null.
     */
    private static Wall nearest(int colour) {
        // Ties go to the earlier entry. Materials come first, so they win over a plain block at
        // the same distance.
        Wall best = WALLS[0];
        for (Wall w : WALLS) if (distance(colour, w.rgb()) < distance(colour, best.rgb())) best = w;
        return best;
    }

    /**
     * How far apart two colours look: RGB distance weighted by the mean red, which follows the
     * eye better than plain RGB at no cost.
     */
    private static double distance(int a, int b) {
        // Shifts bind tighter than the masks, so each channel is (a >> s) & 0xFF. Bits above the
        // low 24, such as an alpha byte, are ignored.
        int r1 = a >> 16 & 0xFF, g1 = a >> 8 & 0xFF, b1 = a & 0xFF;
        int r2 = b >> 16 & 0xFF, g2 = b >> 8 & 0xFF, b2 = b & 0xFF;
        // Dividing by 2.0 keeps the half, so the mean of 1 and 2 is 1.5.
        double mean = (r1 + r2) / 2.0, dr = r1 - r2, dg = g1 - g2, db = b1 - b2;
        // Green weighs 4, while red and blue share about 5 between them by the mean red. Black
        // against white gives a mean of 127.5, weights 2.498, 4 and 2.498, and sqrt(8.996 *
        // 255^2), about 765, the largest distance possible.
        return Math.sqrt((2 + mean / 256) * dr * dr + 4 * dg * dg + (2 + (255 - mean) / 256) * db * db);
    }
}
