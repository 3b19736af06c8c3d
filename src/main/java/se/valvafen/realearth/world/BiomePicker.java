package se.valvafen.realearth.world;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.landcover.WorldCover;

/**
 * Per-column biome selection from land cover, koppen class, altitude, and latitude.
 *
 * <p>Snow and treeline follow latitude, while land cover decides what sits below the
 * snowline, with the koppen class resolving the warm/dry/snowy variants.
 */
public final class BiomePicker {
  private BiomePicker() {}

  /** Snow line: 5000 m at the equator, falling to sea level at 80 degrees and beyond. */
  public static double snowlineMeters(double latitude) {
    // The fall is quadratic: at 40 degrees t = 0.5 and the snowline is 5000 * 0.75 = 3750 m.
    double t = Math.abs(latitude) / 80.0;
    return Math.max(0, 5000.0 * (1 - t * t));
  }

  /** Treeline sits 800 m below the snowline. */
  public static double treelineMeters(double latitude) {
    // Past 80 degrees this gives -800 m, so every column there is above the treeline.
    return snowlineMeters(latitude) - 800;
  }

  /** @param cover land-cover class, or 0 where unknown
   *  @param climate koppen class */
  public static ResourceKey<Biome> pick(double latitude, double longitude, double groundMeters, boolean water,
      boolean lake, double waterMeters, int climate, int cover) {
    double alat = Math.abs(latitude);

    if (water && !lake) {
      // Deep variants past 150 m of water.
      double depth = waterMeters - groundMeters;
      // Depth is the water surface minus the ground, so 150 m is measured down from the surface.
      boolean deep = depth > 150;
      // Warm ocean has no deep variant, so depth is ignored below 20 degrees.
      if (alat < 20) return Biomes.WARM_OCEAN;
      if (alat < 32) return deep ? Biomes.DEEP_LUKEWARM_OCEAN : Biomes.LUKEWARM_OCEAN;
      if (alat >= 66) return deep ? Biomes.DEEP_FROZEN_OCEAN : Biomes.FROZEN_OCEAN;
      if (alat >= 50) return deep ? Biomes.DEEP_COLD_OCEAN : Biomes.COLD_OCEAN;
      return deep ? Biomes.DEEP_OCEAN : Biomes.OCEAN;
    }

    // An ice-cap climate puts the snowline below any ground, except on bare ground (class 60).
    double snowline = Koppen.iceCap(climate) && cover != WorldCover.BARE ? -1000 : snowlineMeters(latitude);
    double treeline = treelineMeters(latitude);

    if (lake) {
      // A lake freezes when its surface lies above the snowline, as well as in polar or very cold
      // climates.
      return Koppen.polar(climate) || Koppen.veryCold(climate) || waterMeters > snowline ? Biomes.FROZEN_RIVER : Biomes.RIVER;
    }

    double variety = GeoNoise.sample(latitude, longitude, 25, 2);
    double patch = GeoNoise.sample(latitude, longitude, 3, 5);
    double e = groundMeters;

    // Bare ground, class 60, is taken out of the ice-cap rule so it reaches bare() below.
    if (cover == WorldCover.SNOW_ICE || (Koppen.iceCap(climate) && cover != WorldCover.BARE)) {
      return e > treeline ? Biomes.FROZEN_PEAKS : Biomes.SNOWY_PLAINS;
    }
    // Tree cover, class 10, is never turned into snow or peaks, however high it stands.
    if (cover != WorldCover.TREES) {
      if (e > snowline + 400) return variety > 0 ? Biomes.FROZEN_PEAKS : Biomes.JAGGED_PEAKS;
      if (e > snowline) return Biomes.SNOWY_SLOPES;
    }

    // Neither land cover nor climate class known: fall back to a zonal guess from latitude.
    if (cover == 0 && climate == 0) return byLatitude(latitude, e, treeline, variety);

    return switch (cover) {
      case WorldCover.TREES -> forest(climate, latitude, variety, patch);     // tree cover
      case WorldCover.SHRUBS -> shrubs(climate);                              // shrubland
      case WorldCover.GRASS, WorldCover.MOSS -> grass(climate, e, treeline);  // grassland, moss and lichen
      case WorldCover.CROPS -> Koppen.temperate(climate) && patch > 0.6 ? Biomes.SUNFLOWER_PLAINS : Biomes.PLAINS; // cropland
      case WorldCover.BUILT -> builtUp(climate);
      case WorldCover.BARE -> bare(climate, e, treeline, variety);            // bare, incl. glaciers
      case WorldCover.WATER -> Koppen.polar(climate) ? Biomes.FROZEN_RIVER : Biomes.RIVER;
      case WorldCover.WETLAND -> Biomes.SWAMP;                                // herbaceous wetland
      case WorldCover.MANGROVES -> Biomes.MANGROVE_SWAMP;                     // mangroves
      default -> climateOnly(climate, latitude, e, treeline, variety, patch);
    };
  }

  /** Built-up areas take the open biome of their climate. */
  private static ResourceKey<Biome> builtUp(int c) {
    if (Koppen.desert(c)) return Biomes.DESERT;
    if (Koppen.tropical(c) || Koppen.arid(c) && Koppen.hotArid(c)) return Biomes.SAVANNA;
    if (Koppen.polar(c) || Koppen.veryCold(c)) return Biomes.SNOWY_PLAINS;
    if (Koppen.subarctic(c)) return Biomes.TAIGA;
    return Biomes.PLAINS;
  }

  private static ResourceKey<Biome> forest(int c, double latitude, double variety, double patch) {
    if (c == 1) return Biomes.JUNGLE;
    if (c == 2) return patch > 0.55 ? Biomes.BAMBOO_JUNGLE : Biomes.JUNGLE;
    if (c == 3) return patch > 0.2 ? Biomes.SPARSE_JUNGLE : Biomes.SAVANNA;
    if (Koppen.hotArid(c)) return Biomes.SAVANNA;
    if (Koppen.arid(c)) return Biomes.TAIGA; // cold steppe
    // Class 10 is excluded here and falls through to the later checks.
    if (Koppen.mediterranean(c) && c != 10) return patch > 0.5 ? Biomes.FLOWER_FOREST : Biomes.FOREST;
    if (Koppen.veryCold(c) || Koppen.polar(c)) return Biomes.SNOWY_TAIGA;
    if (Koppen.coolSummer(c)) return patch > 0.55 ? Biomes.OLD_GROWTH_SPRUCE_TAIGA : Biomes.TAIGA;
    return switch (c) {
      case 14, 11, 25, 21, 17 -> patch > 0.4 ? Biomes.DARK_FOREST
          : variety > 0.6 ? Biomes.FLOWER_FOREST : Biomes.FOREST;
      case 15, 12 -> patch > 0.4 ? Biomes.BIRCH_FOREST : patch < -0.55 ? Biomes.DARK_FOREST : Biomes.FOREST;
      case 26, 22, 18 -> Math.abs(latitude) >= 58
          ? (patch > 0.45 ? Biomes.BIRCH_FOREST : Biomes.TAIGA)
          : (patch > 0.35 ? Biomes.BIRCH_FOREST : patch < -0.4 ? Biomes.TAIGA : Biomes.FOREST);
      default -> Biomes.FOREST;
    };
  }

  private static ResourceKey<Biome> shrubs(int c) {
    if (Koppen.tropical(c) || Koppen.hotArid(c) || Koppen.mediterranean(c)) return Biomes.SAVANNA;
    if (Koppen.polar(c) || Koppen.veryCold(c)) return Biomes.SNOWY_PLAINS;
    return Biomes.PLAINS;
  }

  private static ResourceKey<Biome> grass(int c, double e, double treeline) {
    if (Koppen.tropical(c) || Koppen.hotArid(c)) return Biomes.SAVANNA;
    if (Koppen.polar(c)) return Biomes.SNOWY_PLAINS;
    return e > treeline ? Biomes.MEADOW : Biomes.PLAINS;
  }

  private static ResourceKey<Biome> bare(int c, double e, double treeline, double variety) {
    if (Koppen.tropical(c) || c == 4 || c == 6) return variety > 0.55 ? Biomes.BADLANDS : Biomes.DESERT;
    if (c == 5 || c == 7) return Biomes.DESERT;
    if (Koppen.polar(c)) return Biomes.SNOWY_PLAINS;
    return e > treeline ? Biomes.STONY_PEAKS : Biomes.WINDSWEPT_GRAVELLY_HILLS;
  }

  /** From the climate class alone, for cover classes not handled in {@link #pick}. */
  private static ResourceKey<Biome> climateOnly(int c, double latitude, double e,
      double treeline, double variety, double patch) {
    // Above the treeline, climate picks only between snow and meadow.
    if (e > treeline) return Koppen.polar(c) ? Biomes.SNOWY_PLAINS : Biomes.MEADOW;
    if (Koppen.desert(c)) return bare(c, e, treeline, variety);
    if (Koppen.arid(c)) return grass(c, e, treeline);
    if (Koppen.polar(c)) return Biomes.SNOWY_PLAINS;
    return forest(c, latitude, variety, patch);
  }

  /** A zonal default from latitude alone, read against the treeline, for columns with
   *  neither land cover nor climate class. */
  private static ResourceKey<Biome> byLatitude(double latitude, double e, double treeline, double variety) {
    double alat = Math.abs(latitude);
    if (e > treeline) return alat >= 64 ? Biomes.SNOWY_PLAINS : Biomes.MEADOW;
    if (alat >= 64) return Biomes.SNOWY_TAIGA;
    if (alat >= 55) return Biomes.TAIGA;
    if (alat >= 35) return variety > 0.3 ? Biomes.BIRCH_FOREST : Biomes.FOREST;
    if (alat >= 15) return Biomes.SAVANNA;
    return Biomes.JUNGLE;
  }

  /** All biomes this picker can return. */
  public static final List<ResourceKey<Biome>> ALL = List.of(
      Biomes.WARM_OCEAN, Biomes.LUKEWARM_OCEAN, Biomes.DEEP_LUKEWARM_OCEAN,
      Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN, Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
      Biomes.OCEAN, Biomes.DEEP_OCEAN,
      Biomes.RIVER, Biomes.FROZEN_RIVER,
      Biomes.FROZEN_PEAKS, Biomes.JAGGED_PEAKS, Biomes.SNOWY_SLOPES, Biomes.SNOWY_PLAINS,
      Biomes.BADLANDS, Biomes.STONY_PEAKS, Biomes.MEADOW,
      Biomes.SNOWY_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA, Biomes.BIRCH_FOREST, Biomes.TAIGA,
      Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.DARK_FOREST, Biomes.FOREST,
      Biomes.SWAMP, Biomes.MANGROVE_SWAMP, Biomes.DESERT, Biomes.FLOWER_FOREST,
      Biomes.SAVANNA, Biomes.SPARSE_JUNGLE, Biomes.JUNGLE, Biomes.BAMBOO_JUNGLE,
      Biomes.WINDSWEPT_GRAVELLY_HILLS);
}
