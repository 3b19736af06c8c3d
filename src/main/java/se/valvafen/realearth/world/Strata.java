package se.valvafen.realearth.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Banded terracotta rock.
 *
 * <p>The band sequence repeats every {@link #PERIOD} blocks of height and is shifted up or down
 * by a few blocks depending on the horizontal position.
 */
public final class Strata {
  private Strata() {}

  /** Marker id for the banded rock. */
  public static final String BANDS = "realearth:bands";

  /** The band colours. */
  private static final Block[] PALETTE = {
      Blocks.TERRACOTTA,
      Blocks.ORANGE_TERRACOTTA,
      Blocks.RED_TERRACOTTA,
      Blocks.BROWN_TERRACOTTA,
      Blocks.YELLOW_TERRACOTTA,
      Blocks.WHITE_TERRACOTTA,
      Blocks.LIGHT_GRAY_TERRACOTTA,
      Blocks.SMOOTH_RED_SANDSTONE,
  };

  /** How often each colour is drawn. */
  private static final int[] WEIGHTS = {26, 22, 16, 11, 8, 6, 6, 5};
  /** Height of one full band sequence. */
  private static final int PERIOD = 256;

  private static final int[] LAYERS = new int[PERIOD];
  private static final BlockState[] STATES =
      new BlockState[PALETTE.length];

  static {
    int total = 0;
    for (int w : WEIGHTS) total += w;
    // A fixed LCG, so the band sequence is the same on every run.
    long seed = 25482208469L;
    for (int y = 0, previous = -1; y < PERIOD; ) {
      seed = seed * 6364136223846793005L + 1442695040888963407L;
      // The high 31 bits are used because the low bits of a power-of-two LCG have short cycles.
      int pick = (int) (Long.remainderUnsigned(seed >>> 33, total));
      int colour = 0;
      while (pick >= WEIGHTS[colour]) pick -= WEIGHTS[colour++];
      // A repeated draw is redrawn without advancing y, so no two neighbouring bands share a
      // colour within the sequence.
      if (colour == previous) continue; // two adjacent bands are one band
      previous = colour;
      // 1-5 blocks deep, the first three colours one block thicker.
      int thickness = 1 + (int) ((seed >>> 20) & 3) + (colour < 3 ? 1 : 0);
      // The y < PERIOD bound cuts the last band short, so the band at the wrap point may join the
      // first.
      for (int i = 0; i < thickness && y < PERIOD; i++) LAYERS[y++] = colour;
    }
    for (int i = 0; i < PALETTE.length; i++) STATES[i] = PALETTE[i].defaultBlockState();
  }

  /** The palette index of a height, shifted by a small wobble from the horizontal position so
   * the bands are not perfectly flat. */
  private static int layer(int y, int worldX, int worldZ) {
    // Each sine term is within ±1.5, so the shift stays between -3 and 3 blocks.
    int wobble = (int) Math.round(1.5 * Math.sin(worldX / 41.0) + 1.5 * Math.sin(worldZ / 57.0));
    // floorMod keeps the index in range for negative heights and negative wobble.
    return LAYERS[Math.floorMod(y + wobble, PERIOD)];
  }

  public static BlockState at(int y, int worldX, int worldZ) {
    return STATES[layer(y, worldX, worldZ)];
  }

  /** The registry id of the block at a position. */
  public static String idAt(int y, int worldX, int worldZ) {
    return BuiltInRegistries.BLOCK.getKey(PALETTE[layer(y, worldX, worldZ)]).toString();
  }
}
