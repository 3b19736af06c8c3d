package se.valvafen.realearth.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

import se.valvafen.realearth.terrain.BuildingPlan;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.Interior;

/**
 * Places the structures each {@link BuildingPlan} calls for — walls with
 * foundation, corner posts and windows, storey floors with stair shafts
 * and ladders between them, flat or pitched roofs built from stair and
 * full blocks, towers, furnished rooms and signed shop entrances — and
 * returns the finished column tops for foliage to avoid.
 *
 * <p>Furnishing follows the room's trade: shops get their trade's job
 * site, display goods and stock loot, other rooms a mix of household
 * furniture. Beds whose foot half rolls low are recorded on the terrain.
 */
final class BuildingPainter {

	private static final BlockState AIR = Blocks.AIR.defaultBlockState();

	private static final Direction[] DIRS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
	// Offsets for the four DIRS entries, for neighbour tests during painting.
	private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};
	// The building mask carries a 2-cell margin around the chunk.
	private static final int M = 2, W = 16 + 2 * M;

	private static final Block[] BEDS = {
		Blocks.RED_BED, Blocks.WHITE_BED, Blocks.BLUE_BED,
		Blocks.GREEN_BED, Blocks.YELLOW_BED, Blocks.LIGHT_GRAY_BED,
		Blocks.BROWN_BED, Blocks.CYAN_BED };

	private static final Block[] JOBS = {
		Blocks.COMPOSTER, Blocks.CARTOGRAPHY_TABLE, Blocks.FLETCHING_TABLE,
		Blocks.LECTERN, Blocks.LOOM, Blocks.SMITHING_TABLE,
		Blocks.STONECUTTER, Blocks.GRINDSTONE,
		Blocks.CAULDRON, Blocks.BARREL, Blocks.SMOKER };

	private static final Block[] FLOWERS = {
		Blocks.POTTED_POPPY, Blocks.POTTED_DANDELION, Blocks.POTTED_BLUE_ORCHID,
		Blocks.POTTED_FERN, Blocks.POTTED_AZURE_BLUET, Blocks.POTTED_OXEYE_DAISY };

	private static final Block[] RUGS = {
		Blocks.RED_CARPET, Blocks.BLUE_CARPET, Blocks.GREEN_CARPET,
		Blocks.BROWN_CARPET, Blocks.LIGHT_GRAY_CARPET, Blocks.CYAN_CARPET,
		Blocks.YELLOW_CARPET, Blocks.WHITE_CARPET };

	// Bulk goods for clothes shops.
	private static final Block[] WOOL = {
		Blocks.WHITE_WOOL, Blocks.RED_WOOL, Blocks.BLUE_WOOL,
		Blocks.LIGHT_GRAY_WOOL, Blocks.BLACK_WOOL, Blocks.BROWN_WOOL };

	/// Stockroom contents for rooms without a trade table of their own.
	private static final ResourceKey<LootTable> STOREROOM = loot("chests/storeroom");

	/**
	 * A mod-owned loot table.
	 *
	 * @param path the loot table's path in the {@code realearth} namespace
	 */
	private static ResourceKey<LootTable> loot(String path) {
		return ResourceKey.create(Registries.LOOT_TABLE,
				Identifier.fromNamespaceAndPath("realearth", path));
	}

	/// The vanilla village house table for the style.
	private static ResourceKey<LootTable> houseLoot(BuildingPlan.Style style) {
		return switch (style) {
			case PLAINS -> BuiltInLootTables.VILLAGE_PLAINS_HOUSE;
			case TAIGA -> BuiltInLootTables.VILLAGE_TAIGA_HOUSE;
			case SNOWY -> BuiltInLootTables.VILLAGE_SNOWY_HOUSE;
			case DESERT -> BuiltInLootTables.VILLAGE_DESERT_HOUSE;
			case SAVANNA -> BuiltInLootTables.VILLAGE_SAVANNA_HOUSE;
		};
	}

	/// The stock barrel table for a shop of this trade.
	private static ResourceKey<LootTable> stockLoot(BuildingPlan.Trade trade) {
		if (trade == null) return STOREROOM;
		return switch (trade) {
			case CHURCH -> BuiltInLootTables.VILLAGE_TEMPLE;
			case MARKET -> loot("chests/shop_grocery");
			case LIBRARY, SCHOOL -> loot("chests/shop_books");
			case OFFICE -> STOREROOM;
			default -> loot("chests/shop_" + trade.name().toLowerCase(Locale.ROOT));
		};
	}

	/// The room's own trade job-site, so the floor shows what the sign claims.
	private static Block job(BuildingPlan.Trade trade) {
		if (trade == null) return Blocks.BLAST_FURNACE;
		return switch (trade) {
			case MARKET, GROCERY, BAKERY, FLOWERS -> Blocks.COMPOSTER;
			case CHURCH, PHARMACY -> Blocks.BREWING_STAND;
			case LIBRARY, SCHOOL, BOOKS -> Blocks.LECTERN;
			case BUTCHER, FOOD -> Blocks.SMOKER;
			case CLOTHES -> Blocks.LOOM;
			case HARDWARE -> Blocks.SMITHING_TABLE;
			case OFFICE, GENERAL -> Blocks.CARTOGRAPHY_TABLE;
		};
	}

	/**
	 * The resolved surface materials for one building — walls,
	 * trims, flooring, roof pieces, windows and door — fixed once per
	 * building so every storey keeps the same block picks.
	 *
	 * @param door the door block, stored without a facing so
	 *             the writer can orient it per opening.
	 */
	private record Palette(BlockState wall, BlockState corner, BlockState floor,
			BlockState foundation, Block stairs, BlockState roofFull,
			BlockState flatRoof, BlockState trim, BlockState window, Block door) {}

	/**
	 * Resolves one building's materials: the style palette (see
	 * {@link #styled}), its roof colour (see {@link #roofed}) and any
	 * facade colour.
	 */
	private static Palette palette(BuildingPlan p) {
		Palette style = roofed(styled(p), p.roofColour);
		// Glass facades: curtain wall with concrete corners and trim.
		if (Facades.glass(p.colour))
			return new Palette(state(Blocks.LIGHT_BLUE_STAINED_GLASS), state(Blocks.LIGHT_GRAY_CONCRETE),
					style.floor(), style.foundation(), style.stairs(), style.roofFull(),
					style.flatRoof(), state(Blocks.LIGHT_GRAY_CONCRETE),
					state(Blocks.LIGHT_BLUE_STAINED_GLASS_PANE), style.door());
		Block wall = Facades.wall(p.colour);
		if (wall == null) return style;  // no facade colour: the style's own walls
		return new Palette(state(wall), state(Facades.trim(wall, p.colour)),
				style.floor(), style.foundation(), style.stairs(), style.roofFull(),
				style.flatRoof(), style.trim(), style.window(), style.door());
	}

	/// A roof colour replaces the stair course and its full blocks.
	private static Palette roofed(Palette s, int roofColour) {
		Block[] roof = Facades.roof(roofColour);
		return roof == null ? s : new Palette(s.wall(), s.corner(), s.floor(),
				s.foundation(), roof[0], state(roof[1]), s.flatRoof(), s.trim(),
				s.window(), s.door());
	}

	/// The per-style palette, varied per building.
	private static Palette styled(BuildingPlan p) {
		boolean big = p.floors >= 3;
		// Derived picks use v's parity and residue mod 3, so nearby ids vary.
		int v = p.palette;  // stable per building — one palette for all its storeys
		BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
		return switch (p.style) {
			case PLAINS -> big ? bigPlains(v,
					new Block[]{ Blocks.BRICKS, Blocks.STONE_BRICKS, Blocks.WHITE_TERRACOTTA,
						Blocks.LIGHT_GRAY_TERRACOTTA, Blocks.SMOOTH_SANDSTONE, Blocks.POLISHED_ANDESITE },
					new Block[]{ Blocks.BRICK_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DARK_OAK_STAIRS,
						Blocks.OXIDIZED_CUT_COPPER_STAIRS, Blocks.BRICK_STAIRS },
					new Block[]{ Blocks.BRICKS, Blocks.DEEPSLATE_TILES, Blocks.DARK_OAK_PLANKS,
						Blocks.OXIDIZED_CUT_COPPER, Blocks.BRICKS },
					new Block[]{ Blocks.SMOOTH_STONE, Blocks.GRAY_CONCRETE, Blocks.POLISHED_ANDESITE,
						Blocks.LIGHT_GRAY_CONCRETE, Blocks.POLISHED_DEEPSLATE },
					glass, Blocks.OAK_DOOR)
				: smallPlains(v,
					new Block[]{ Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, Blocks.WHITE_TERRACOTTA,
						Blocks.BIRCH_PLANKS, Blocks.COBBLESTONE },
					Blocks.OAK_LOG, Blocks.OAK_PLANKS, Blocks.COBBLESTONE,
					new Block[]{ Blocks.OAK_STAIRS, Blocks.DARK_OAK_STAIRS, Blocks.SPRUCE_STAIRS,
						Blocks.BRICK_STAIRS },
					new Block[]{ Blocks.OAK_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.SPRUCE_PLANKS,
						Blocks.BRICKS },
					glass, Blocks.OAK_DOOR);
			case TAIGA, SNOWY -> new Palette(
					state(big ? v % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.SPRUCE_PLANKS : Blocks.SPRUCE_PLANKS),
					state(big ? Blocks.STONE_BRICKS : Blocks.SPRUCE_LOG),
					state(Blocks.SPRUCE_PLANKS), state(Blocks.COBBLESTONE),
					big && v % 3 == 0 ? Blocks.DEEPSLATE_TILE_STAIRS : Blocks.SPRUCE_STAIRS,
					state(big && v % 3 == 0 ? Blocks.DEEPSLATE_TILES : Blocks.SPRUCE_PLANKS),
					state(p.style == BuildingPlan.Style.SNOWY ? Blocks.SNOW_BLOCK : Blocks.SMOOTH_STONE),
					state(Blocks.COBBLESTONE), glass, Blocks.SPRUCE_DOOR);
			case DESERT -> new Palette(state(v % 3 == 0 ? Blocks.SMOOTH_SANDSTONE : Blocks.SANDSTONE),
					state(Blocks.CUT_SANDSTONE),
					state(Blocks.SMOOTH_SANDSTONE), state(Blocks.SANDSTONE), Blocks.SANDSTONE_STAIRS,
					state(Blocks.CUT_SANDSTONE), state(Blocks.SMOOTH_SANDSTONE),
					state(v % 2 == 0 ? Blocks.TERRACOTTA : Blocks.CUT_SANDSTONE),
					glass, Blocks.JUNGLE_DOOR);
			case SAVANNA -> new Palette(
					state(big ? v % 2 == 0 ? Blocks.ORANGE_TERRACOTTA : Blocks.WHITE_TERRACOTTA : Blocks.ACACIA_PLANKS),
					state(Blocks.ACACIA_LOG),
					state(Blocks.ACACIA_PLANKS), state(Blocks.COBBLESTONE), big ? Blocks.BRICK_STAIRS : Blocks.ACACIA_STAIRS,
					state(big ? Blocks.BRICKS : Blocks.ACACIA_PLANKS),
					state(Blocks.SMOOTH_STONE), state(Blocks.TERRACOTTA), glass, Blocks.ACACIA_DOOR);
		};
	}

	/// Small plains houses: walls and roof wood picked per building, log corners.
	private static Palette smallPlains(int v, Block[] wall, Block corner, Block floor, Block foundation,
			Block[] stairs, Block[] roofFull, BlockState glass, Block door) {
		// Shifting v right by 3 decouples the roof pick from the wall pick, which uses the low
		// bits.
		int r = (v >> 3) % stairs.length;
		return new Palette(state(wall[v % wall.length]), state(corner),
				state(floor), state(foundation), stairs[r], state(roofFull[r]),
				state(Blocks.SMOOTH_STONE), state(Blocks.COBBLESTONE), glass,
				door);
	}

	/// Big plains buildings: masonry walls, roof and flat roof picked per building.
	private static Palette bigPlains(int v, Block[] wall, Block[] stairs, Block[] roofFull, Block[] flat, BlockState glass, Block door) {
		int r = (v >> 3) % stairs.length;  // roof pick uses other bits of v than the wall
		return new Palette(
				state(wall[v % wall.length]),
				state(wall[v % wall.length] == Blocks.STONE_BRICKS
						? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS),
				state(Blocks.OAK_PLANKS), state(Blocks.STONE_BRICKS),
				stairs[r], state(roofFull[r]),
				state(flat[(v >> 5) % flat.length]),  // and the flat roof yet other bits
				state(Blocks.STONE_BRICKS), glass, door);
	}

	/**
	 * The wall between a storey's rooms: white terracotta in big or
	 * non-house buildings, the style's own planks otherwise.
	 */
	private static BlockState partition(BuildingPlan p) {
		boolean big = p.floors >= 3 || p.use != BuildingPlan.Use.HOUSE;
		return switch (p.style) {
			case PLAINS -> state(big ? Blocks.WHITE_TERRACOTTA : Blocks.BIRCH_PLANKS);
			case TAIGA, SNOWY -> state(big ? Blocks.WHITE_TERRACOTTA : Blocks.SPRUCE_PLANKS);
			case DESERT -> state(Blocks.SMOOTH_SANDSTONE);
			case SAVANNA -> state(big ? Blocks.WHITE_TERRACOTTA : Blocks.ACACIA_PLANKS);
		};
	}

	/// The style's wall sign wood.
	static Block wallSign(BuildingPlan p) {
		return switch (p.style) {
			case PLAINS -> Blocks.OAK_WALL_SIGN;
			case TAIGA, SNOWY -> Blocks.SPRUCE_WALL_SIGN;
			case DESERT -> Blocks.BIRCH_WALL_SIGN;
			case SAVANNA -> Blocks.ACACIA_WALL_SIGN;
		};
	}

	/// The style's stair block, for stair treads and pews.
	private static Block steps(BuildingPlan p) {
		return switch (p.style) {
			case PLAINS -> Blocks.OAK_STAIRS;
			case TAIGA, SNOWY -> Blocks.SPRUCE_STAIRS;
			case DESERT -> Blocks.SMOOTH_SANDSTONE_STAIRS;
			case SAVANNA -> Blocks.ACACIA_STAIRS;
		};
	}

	private static BlockState state(Block b) {
		return b.defaultBlockState();
	}

	/// Property set that ignores blocks lacking the property (slabs have no FACING).
	private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, T v) {
		// Skipping absent properties avoids the exception setValue throws for them.
		return s.hasProperty(p) ? s.setValue(p, v) : s;
	}

	private BuildingPainter() {}

	/**
	 * Paints the plans over one chunk.
	 *
	 * @param chunk the chunk being generated.
	 * @param t the chunk's terrain columns and building plans; its bed
	 *        list is replaced with the beds painted here.
	 * @param baseX the chunk's west-most block coordinate.
	 * @param baseZ the chunk's north-most block coordinate.
	 * @return per-column tops after building, {@link Integer#MIN_VALUE}
	 *         where nothing was built, for foliage to avoid.
	 */
	static int[] paint(ChunkAccess chunk, ChunkTerrain t, int baseX, int baseZ) {
		int[] top = new int[256];
		Arrays.fill(top, Integer.MIN_VALUE);
		List<BuildingPlan> plans = t.plans;
		if (plans.isEmpty()) return top;
		// Each plan's mask over the chunk plus its margin.
		List<int[]> beds = new ArrayList<>();
		for (int i = 0; i < plans.size(); i++) {
			BuildingPlan p = plans.get(i);
			// The mask is W by W with a two-cell margin, so isWall can test neighbours of edge
			// cells without bounds checks. In-chunk cell (x, z) lives at index (z + 2) * 20 + (x +
			// 2).
			boolean[] in = new boolean[W * W];
			boolean any = false;
			for (int mz = -M; mz < 16 + M; mz++) for (int mx = -M; mx < 16 + M; mx++) {
				// ChunkTerrain's building map covers the chunk and a one-cell
				// ring; the outer ring asks the plan's geometry.
				boolean inside = mx >= -1 && mx <= 16 && mz >= -1 && mz <= 16
						? t.building[ChunkTerrain.index(mx, mz)] == i + 1
						: p.contains(baseX + mx, baseZ + mz);
				in[(mz + M) * W + (mx + M)] = inside;
				// A plan is painted only if at least one cell falls inside the chunk proper. Cells
				// that only touch the margin still shape the wall tests, but they never trigger a
				// build.
				any |= inside && mx >= 0 && mx < 16 && mz >= 0 && mz < 16;
			}
			if (any) build(chunk, t, p, palette(p), in, baseX, baseZ, top, beds);
		}
		t.beds = List.copyOf(beds);
		return top;
	}

	private static boolean in(boolean[] in, int x, int z) {
		return x >= -M && x < 16 + M && z >= -M && z < 16 + M
				&& in[(z + M) * W + (x + M)];
	}

	/// A wall cell: inside, but with at least one horizontal neighbour outside.
	private static boolean isWall(boolean[] in, int x, int z) {
		if (!in(in, x, z)) return false;
		for (int d = 0; d < 4; d++)
			if (!in(in, x + DX[d], z + DZ[d])) return true;
		return false;
	}

	private static void build(ChunkAccess chunk, ChunkTerrain t,
			BuildingPlan p, Palette pal, boolean in[], int baseX, int baseZ, int[] top, List<int[]> beds) {
		Interior inside = p.interior();
		BlockState partition = partition(p);
		Block steps = steps(p);
		int floorY = p.floorY, storey = p.storey;
		int roofBase = p.roofBaseY();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
			if (!in(in, x, z)) continue;
			int wx = baseX + x, wz = baseZ + z, k = ChunkTerrain.index(x, z);
			// Ground takes the higher of solid top and water top, so a building over water gets
			// its foundation down to the water surface and has the water above it cleared.
			int ground = Math.max(t.topSolidY[k], t.waterTopY[k]);
			boolean wall = isWall(in, x, z);
			// Corner posts: walls open along both horizontal axes.
			boolean eastWest = !in(in, x - 1, z) || !in(in, x + 1, z);
			boolean northSouth = !in(in, x, z - 1) || !in(in, x, z + 1);
			boolean corner = wall && eastWest && northSouth;
			// Wall cells never carry shafts or ladders, so the interior lookup is skipped for
			// them.
			Interior.Stairs shaft = wall ? null : inside.shaftAt(wx, wz);
			int ladder = wall ? -1 : inside.ladderAt(wx, wz);
			int highest = floorY;

			// Foundation from two blocks below the lower of ground and floor up to the floor.
			for (int y = Math.min(ground, floorY) - 2; y < floorY; y++) set(chunk, pos, x, y, z, pal.foundation);
			set(chunk, pos, x, floorY, z, wall ? pal.foundation : pal.floor);

			for (int f = 0; f < p.floors; f++) {
				int base = floorY + f * storey;
				byte code = inside.code(wx, wz, f);
				Interior.Door door = inside.doorAt(wx, wz, f);
				for (int dy = 1; dy < storey; dy++) {
					int y = base + dy;
					BlockState s;
					if (wall) {
						// Only entrance doors cut the outer wall, and only in the two lowest
						// blocks of each storey. Interior doors on wall cells still suppress the
						// window in that cell.
						if (door != null && door.entrance() && dy <= 2)
							s = doorHalf(pal.door, door.facing(), dy == 1);
						else if (!corner && door == null && (dy == 2 || dy == 3)
								&& window(wx, wz, eastWest))
							s = pane(pal.window, eastWest);
						else
							s = corner ? pal.corner : pal.wall;
					} else if (shaft != null) {
						s = step(inside.stepAt(shaft, wx, wz, y, floorY, storey, p.floors), steps, pal.floor);
					} else if (code == 2) {  // partition cell — door halves where a door stands
						s = door != null && dy <= 2 ? doorHalf(pal.door, door.facing(), dy == 1) : partition;
					} else {
						s = ladder >= 0 ? ladder(ladder) : AIR;
					}
					set(chunk, pos, x, y, z, s);
				}
				// The floor between storeys, with shafts and ladders passing through.
				if (f < p.floors - 1) {
					int y = base + storey;
					BlockState s = wall
							? pal.wall.is(Blocks.LIGHT_BLUE_STAINED_GLASS) ? pal.corner : pal.wall
							: shaft != null
							? step(inside.stepAt(shaft, wx, wz, y, floorY, storey, p.floors), steps, pal.floor)
							: ladder >= 0 ? ladder(ladder) : pal.floor;
					set(chunk, pos, x, y, z, s);
				}
			}

			// The roof: a flat slab with a parapet when there is no rise,
			// otherwise a pitched roof whose wall cells stay wall up to it.
			if (p.roofRise == 0) {
				set(chunk, pos, x, roofBase, z, wall ? pal.trim : pal.flatRoof);
				highest = roofBase;
				if (wall) { set(chunk, pos, x, roofBase + 1, z, pal.trim); highest = roofBase + 1; }  // a low parapet
			} else {
				set(chunk, pos, x, roofBase, z, wall ? pal.wall : pal.floor);
				// The roof height is floored and capped at the rise, so level runs from 0 up to
				// roofRise. A cell reaches the full rise only at the ridge, and that is where the
				// full block is used instead of a stair.
				int level = (int) Math.min(p.roofRise, Math.floor(p.roofHeight(wx, wz)));
				for (int y = roofBase + 1; y < roofBase + level; y++)
					set(chunk, pos, x, y, z, wall ? pal.wall : AIR);
				// The top course is a stair facing uphill; curved roofs, the
				// ridge and cells with no uphill neighbour get a full block.
				int dir = p.curvedRoof() ? -1 : uphill(p, wx, wz);
				BlockState roof = level < p.roofRise && dir >= 0
						? with(state(pal.stairs), BlockStateProperties.HORIZONTAL_FACING, DIRS[dir])
						: pal.roofFull;
				set(chunk, pos, x, roofBase + Math.max(level, 1), z, roof);
				// Fill below the top course down to the lowest neighbour's
				// level, so steep slopes leave no gaps.
				int lowest = level;
				for (int d = 0; d < 4; d++)
					if (p.contains(wx + DX[d], wz + DZ[d]))
						lowest = Math.min(lowest,
								(int) Math.min(p.roofRise, Math.floor(p.roofHeight(wx + DX[d], wz + DZ[d]))));
				// Fills from one above the lowest neighbour's level up to just below the top
				// course. Where neighbours differ by two or more levels, this closes the vertical
				// gap a single stair course would leave. Where they differ by less, the loop does
				// not run.
				for (int y = roofBase + Math.max(1, lowest + 1); y < roofBase + Math.max(level, 1); y++)
					set(chunk, pos, x, y, z, pal.roofFull);
				highest = roofBase + Math.max(level, 1);
			}
			// Towers rise to their own roof; the column above is cleared up to the ground.
			BuildingPlan.Tower tower = p.towerAt(wx, wz);
			if (tower != null) highest = Math.max(highest, tower(chunk, pos, x, z, wx, wz, p, pal, tower, roofBase));
			// Clears any terrain left above the building's top up to the original ground, so
			// buildings set into slopes are not buried.
			for (int y = highest + 1; y <= ground; y++) set(chunk, pos, x, y, z, AIR);
			// Keeps the highest top across overlapping plans, because several plans may paint the
			// same column.
			top[z * 16 + x] = Math.max(highest, top[z * 16 + x]);
		}

		// Second pass: hanging lanterns on a 6-block grid and furniture
		// in the open room cells.
		for (int f = 0; f < p.floors; f++) {
			int y = floorY + f * storey + 1;
			int ceiling = floorY + (f + 1) * storey;
			for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
				if (!in(in, x, z) || isWall(in, x, z)) continue;
				int wx = baseX + x, wz = baseZ + z;
				byte code = inside.code(wx, wz, f);
				// Lanterns and furniture go only in cells coded 3 or 5 that hold no ladder, so
				// nothing blocks a climb.
				if ((code != 3 && code != 5) || inside.ladderAt(wx, wz) >= 0) continue;
				// The lantern grid is anchored to world coordinates, which keeps spacing
				// continuous across chunk borders.
				if (Math.floorMod(wx, 6) == 3 && Math.floorMod(wz, 6) == 3)
					set(chunk, pos, x, ceiling - 1, z, with(state(Blocks.LANTERN),
							BlockStateProperties.HANGING, true));
				Interior.Placed placed = inside.placedAt(wx, wz, f);
				if (placed != null)
					furnish(chunk, pos, x, y, z, wx, wz, f, p, inside, placed, steps, beds);
			}
		}

		// Outside each entrance: a landing up to the door and cleared
		// headroom, and a sign when the room behind is a named shop or hall.
		for (Interior.Door d : inside.doors) {
			if (!d.entrance()) continue;
			int ox = d.x() + DX[d.facing()] - baseX;
			int oz = d.z() + DZ[d.facing()] - baseZ;
			// The landing is skipped when the outside cell leaves the chunk, when it lies within
			// this building, or when the door cell itself is outside the mask, so a neighbouring
			// chunk's copy does not paint it twice.
			if (ox < 0 || ox >= 16 || oz < 0 || oz >= 16
					|| in(in, ox, oz)
					|| !in(in, d.x() - baseX, d.z() - baseZ)) continue;
			int k = ChunkTerrain.index(ox, oz);
			int ground = t.topSolidY[k];
			for (int y = ground + 1; y <= floorY; y++) set(chunk, pos, ox, y, oz, pal.foundation);
			// Headroom is cleared at least two blocks above the floor, and higher where the ground
			// rises above it.
			for (int y = floorY + 1; y <= Math.max(ground, floorY + 2); y++) set(chunk, pos, ox, y, oz, AIR);
			top[oz * 16 + ox] = Math.max(top[oz * 16 + ox], floorY);
			// The sign hangs above the door — on open ground, never over
			// another building's cell.
			Interior.Room room = inside.roomAt(d.x() - DX[d.facing()], d.z() - DZ[d.facing()], 0);
			int signY = floorY + 3;
			if (room != null && room.name != null
					&& (room.kind == Interior.Kind.SHOP || room.kind == Interior.Kind.HALLROOM)
					&& t.building[k] == 0
					&& chunk.getBlockState(pos.set(ox, signY, oz)).isAir())
				Signs.write(set(chunk, pos, ox, signY, oz, with(state(wallSign(p)),
						BlockStateProperties.HORIZONTAL_FACING, DIRS[d.facing()])), room.name);
		}
	}

	/**
	 * One tower's walls and cap above the roof base, with windows and
	 * corner posts by the building's own rules.
	 *
	 * @return top y reached, for the column's foliage mask.
	 */
	private static int tower(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z,
			int wx, int wz, BuildingPlan p, Palette pal, BuildingPlan.Tower tower, int roofBase) {
		pal = roofed(pal, tower.roofColour());
		boolean eastWest = !tower.contains(wx - 1, wz) || !tower.contains(wx + 1, wz);
		boolean edge = false;
		int sides = 0;
		for (int d = 0; d < 4; d++) if (!tower.contains(wx + DX[d], wz + DZ[d])) { edge = true; sides++; }
		boolean corner = sides >= 2;
		int capBase = tower.topY() - tower.capRise();
		for (int y = roofBase + 1; y <= capBase; y++) {
			// The window rhythm follows the building's storey height, counted from the roof base,
			// so tower windows line up with the storeys' pattern of two rows per storey.
			int dy = (y - roofBase) % p.storey;
			BlockState s = edge && !corner && (dy == 2 || dy == 3) && window(wx, wz, eastWest)
					? pane(pal.window, eastWest) : corner ? pal.corner : pal.wall;
			set(chunk, pos, x, y, z, s);
		}
		if (tower.capRise() == 0) {
			set(chunk, pos, x, capBase + 1, z, edge ? pal.trim : pal.flatRoof);
			if (edge) { set(chunk, pos, x, capBase + 2, z, pal.trim); return capBase + 2; }  // the same low parapet
			return capBase + 1;
		}
		// Unlike the main roof, which floors, the cap height is rounded up and clamped to
		// 1..capRise, so every tower cell gets at least one cap block.
		int level = (int) Math.max(1, Math.min(tower.capRise(), Math.ceil(tower.capHeight(wx, wz))));
		for (int y = capBase + 1; y <= capBase + level; y++)
			set(chunk, pos, x, y, z, pal.roofFull);
		return capBase + level;
	}

	/**
	 * Places one furniture item in a room cell, chosen by the item and
	 * the room's trade.
	 *
	 * @param wx world x block coordinate of the cell.
	 * @param wz world z block coordinate of the cell.
	 * @param f storey index.
	 */
	private static void furnish(ChunkAccess chunk, BlockPos.MutableBlockPos pos,
			int x, int y, int z, int wx, int wz, int f, BuildingPlan p, Interior inside, Interior.Placed placed, Block steps, List<int[]> beds) {
		Direction away = DIRS[placed.facing()];
		Interior.Room room = inside.roomAt(wx, wz, f);
		BuildingPlan.Trade trade = room == null ? null : room.trade;
		double roll = placed.roll();
		switch (placed.item()) {
			case BED -> {
				// Bed colour is hashed from the room and storey alone, so every bed in a room
				// matches.
				int colour = (int) (p.hash(room == null ? 0 : room.id, f, 0, 5) * BEDS.length);
				// A negative roll marks the foot half; feet that roll low
				// are recorded as beds.
				boolean foot = roll < 0;
				// For a foot half the roll carries a negative mark, and -1 - roll maps it back
				// into the non-negative range before the low-roll test. For example roll -1.05
				// gives look 0.05, which is recorded as a bed.
				double look = foot ? -1 - roll : roll;
				// The head half faces the opposite way from the foot's facing index. This is so
				// both halves of one bed agree on the direction from foot to head.
				Direction head = foot ? DIRS[placed.facing()] : DIRS[(placed.facing() + 2) % 4];
				set(chunk, pos, x, y, z, with(with(state(BEDS[colour]), BlockStateProperties.HORIZONTAL_FACING, head),
						BlockStateProperties.BED_PART, foot ? BedPart.FOOT : BedPart.HEAD));
				// The recorded position is world x and z with the storey's floor-level y. After
				// painting, the whole list replaces the terrain's bed list.
				if (foot && look < 0.1) beds.add(new int[] { wx, y, wz });
			}
			case CHEST -> loot(set(chunk, pos, x, y, z, with(state(Blocks.CHEST),
						BlockStateProperties.HORIZONTAL_FACING, away)),
					trade == BuildingPlan.Trade.CHURCH
							? BuiltInLootTables.VILLAGE_TEMPLE : houseLoot(p.style), p, wx, y, wz);
			case BARREL -> loot(set(chunk, pos, x, y, z, with(state(Blocks.BARREL),
					BlockStateProperties.FACING, Direction.UP)),
					STOREROOM, p, wx, y, wz);
			case STOCK -> stock(chunk, pos, x, y, z, wx, wz, p, trade, roll, away);
			case CRATE -> {
				// One pile in eight is a loot barrel, the rest hay bales
				// and stripped logs, each with a second block on top.
				if (roll < 0.125) loot(set(chunk, pos, x, y, z, with(state(Blocks.BARREL),
						BlockStateProperties.FACING, Direction.UP)), STOREROOM, p, wx, y, wz);
				else set(chunk, pos, x, y, z, state(roll < 0.6 ? Blocks.HAY_BLOCK
						: Blocks.STRIPPED_SPRUCE_LOG));
				set(chunk, pos, x, y + 1, z, state(roll < 0.4 ? Blocks.HAY_BLOCK
						: Blocks.STRIPPED_OAK_LOG));
			}
			case CRAFTING -> set(chunk, pos, x, y, z, state(Blocks.CRAFTING_TABLE));
			case FURNACE, SMOKER -> {
				BlockEntity furnace = set(chunk, pos, x, y, z, with(
						state(placed.item() == Interior.Item.FURNACE ? Blocks.FURNACE : Blocks.SMOKER),
						BlockStateProperties.HORIZONTAL_FACING, away));
				// Low rolls come fuelled: coal on the lowest, charcoal above.
				if (furnace instanceof AbstractFurnaceBlockEntity fe
						&& roll < 0.4)
					fe.setItem(1, new ItemStack(roll < 0.2 ? Items.COAL : Items.CHARCOAL, 1 + (int) (roll / 0.4 * 8) % 4));
			}
			case BOOKSHELF -> {
				bookshelf(chunk, pos, x, y, z, away, p.hash(wx, f, wz, 8));
				if (p.storey > 3)  // tall storeys get a second shelf
					bookshelf(chunk, pos, x, y + 1, z, away, p.hash(wx, f + 64, wz, 8));
			}
			case JOB -> {
				// Shops and halls show their trade's job site, other rooms a hashed one.
				Block job = room != null
						&& (room.kind == Interior.Kind.SHOP || room.kind == Interior.Kind.HALLROOM)
						? job(trade)
						: JOBS[(int) (p.hash(wx, f, wz, 6) * JOBS.length)];
				set(chunk, pos, x, y, z, with(state(job),
						BlockStateProperties.HORIZONTAL_FACING, away));
			}
			case FLOWER -> set(chunk, pos, x, y, z, state(FLOWERS[
					(int) (p.hash(wx, f, wz, 7) * FLOWERS.length)]));
			case TABLE -> {
				// A board on legs: an oak fence with a plate laid on it.
				set(chunk, pos, x, y, z, state(Blocks.OAK_FENCE));
				set(chunk, pos, x, y + 1, z, state(Blocks.OAK_PRESSURE_PLATE));
			}
			case RUG -> set(chunk, pos, x, y, z, state(RUGS[(int) (roll * RUGS.length)]));
			case CAULDRON -> set(chunk, pos, x, y, z, state(Blocks.CAULDRON));
			case PEW -> set(chunk, pos, x, y, z, with(state(steps),
					BlockStateProperties.HORIZONTAL_FACING, DIRS[placed.facing()]));
			case ALTAR -> set(chunk, pos, x, y, z, state(Blocks.BREWING_STAND));
		}
	}

	/**
	 * A shop's stock cell: a loot barrel on a quarter of the rolls or
	 * when the room has no trade, otherwise the trade's display goods.
	 */
	private static void stock(ChunkAccess chunk,
			BlockPos.MutableBlockPos pos, int x, int y, int z, int wx, int wz,
			BuildingPlan p, BuildingPlan.Trade trade, double roll, Direction away) {
		if (roll < 0.25 || trade == null) {
			loot(set(chunk, pos, x, y, z, with(state(Blocks.BARREL),
					BlockStateProperties.FACING, Direction.UP)),
					stockLoot(trade), p, wx, y, wz);
			return;
		}
		// The rest of the roll, rescaled to 0..1, picks the display goods.
		double t = (roll - 0.25) / 0.75;
		BlockState show = switch (trade) {
			case MARKET, GROCERY -> state(t < 0.4 ? Blocks.MELON
					: t < 0.7 ? Blocks.PUMPKIN : Blocks.HAY_BLOCK);
			case LIBRARY, SCHOOL, BOOKS -> state(Blocks.BOOKSHELF);
			case BAKERY -> state(t < 0.6 ? Blocks.HAY_BLOCK : Blocks.CAKE);
			// The modulo guards t exactly 1.0 from indexing one past the end.
			case FLOWERS -> state(FLOWERS[(int) (t * FLOWERS.length) % FLOWERS.length]);
			case BUTCHER -> state(t < 0.5 ? Blocks.HAY_BLOCK : Blocks.CAULDRON);
			case FOOD -> state(t < 0.5 ? Blocks.CRAFTING_TABLE : Blocks.CAULDRON);
			case CLOTHES -> state(WOOL[(int) (t * WOOL.length) % WOOL.length]);
			case HARDWARE -> state(t < 0.5 ? Blocks.GRINDSTONE
					: t < 0.8 ? Blocks.STONECUTTER : Blocks.ANVIL);
			case PHARMACY -> state(t < 0.5 ? Blocks.CAULDRON : Blocks.FLOWER_POT);
			default -> state(t < 0.5 ? Blocks.BOOKSHELF : Blocks.CRAFTING_TABLE);
		};
		set(chunk, pos, x, y, z, with(show, BlockStateProperties.HORIZONTAL_FACING, away));
	}

	private static BlockState step(Interior.Step s, Block steps, BlockState floor) {
		return switch (s.kind()) {
			case 1 -> with(state(steps), BlockStateProperties.HORIZONTAL_FACING, DIRS[s.facing()]);
			case 2 -> floor;
			default -> AIR;
		};
	}

	/// Window bays — two of every three cells along a wall.
	private static boolean window(int wx, int wz, boolean eastWest) {
		// In each run of three cells along a wall, the cell whose coordinate is divisible by 3
		// stays solid.
		return Math.floorMod(eastWest ? wz : wx, 3) != 0;
	}

	/// Framed panes need their connection bits set to show as continuous glass.
	private static BlockState pane(BlockState pane, boolean eastWest) {
		return eastWest
				? pane.setValue(BlockStateProperties.NORTH, true).setValue(BlockStateProperties.SOUTH, true)
				: pane.setValue(BlockStateProperties.EAST, true).setValue(BlockStateProperties.WEST, true);
	}

	/// One door half, facing opposite the door's direction.
	private static BlockState doorHalf(Block door, int facing, boolean lower) {
		BlockState s = with(state(door), BlockStateProperties.HORIZONTAL_FACING, DIRS[(facing + 2) % 4]);
		return with(s, BlockStateProperties.DOUBLE_BLOCK_HALF,
				lower ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
	}

	/// A ladder facing away from the wall side it hangs on.
	private static BlockState ladder(int wallSide) {
		// Negative wall sides are clamped to 0 so the index stays valid.
		return with(state(Blocks.LADDER), BlockStateProperties.HORIZONTAL_FACING, DIRS[(Math.max(0, wallSide) + 2) % 4]);
	}

	/**
	 * Picks a roof cell's pitch direction: uphill among the four neighbours,
	 * -1 at the local summit so the cap closes like an ordinary ridge.
	 */
	private static int uphill(BuildingPlan p, int wx, int wz) {
		double here = p.roofHeight(wx, wz);
		int best = -1;
		// A neighbour must be more than a quarter block higher to count, so near-flat spots return
		// -1 and get a full block rather than a stair facing a barely higher cell.
		double bestRise = 0.25;  // a rise of a quarter block or less doesn't count
		for (int d = 0; d < 4; d++) {
			double rise = p.roofHeight(wx + DX[d], wz + DZ[d]) - here;
			if (rise > bestRise) { bestRise = rise; best = d; }
		}
		return best;
	}

	/// Lazy-loot container with a per-plan seed — same building, same contents.
	private static void loot(BlockEntity be,
			ResourceKey<LootTable> table, BuildingPlan p, int wx, int y, int wz) {
		if (be instanceof RandomizableContainerBlockEntity c)
			c.setLootTable(table, BlockPos.asLong(wx, y, wz) ^ p.id * -7046029254386353131L | 1);
	}

	/**
	 * A shelf: roughly one in ten is a chiseled bookshelf with books in
	 * its occupied slots, the rest are plain bookshelves.
	 */
	private static void bookshelf(ChunkAccess chunk,
			BlockPos.MutableBlockPos pos, int x, int y, int z, Direction facing, double h) {
		if (h >= 0.1) {
			set(chunk, pos, x, y, z, state(Blocks.BOOKSHELF));
			return;
		}
		// Scales the low tenth of the hash onto six slot bits. For example h = 0.05 gives (int)
		// (0.5 * 64) = 32, which is binary 100000, so only slot 5 holds a book.
		int slots = (int) (h / 0.1 * 64) & 0x3F;
		// Both the empty pattern and the all-six pattern are replaced by a fixed three-book
		// pattern, so a chiseled shelf always shows some books and some gaps.
		if (slots == 0 || slots == 0x3F) slots = 0b010110;  // never bare, nor full
		BlockState s = with(state(Blocks.CHISELED_BOOKSHELF),
				BlockStateProperties.HORIZONTAL_FACING, facing);
		for (int i = 0; i < 6; i++)
			s = s.setValue(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(i), (slots >> i & 1) == 1);
		if (set(chunk, pos, x, y, z, s) instanceof ChiseledBookShelfBlockEntity shelf)
			for (int i = 0; i < 6; i++)
				if ((slots >> i & 1) == 1) shelf.getItems().set(i, new ItemStack(Items.BOOK));
	}

	/// Sets the block and hands back its new block entity, if any.
	private static BlockEntity set(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int y, int z, BlockState s) {
		// Heights at or below the chunk's minimum y, or above its maximum, are dropped and
		// return null, so a foundation or clearing loop may run past the world's vertical bounds
		// without failing.
		if (y <= chunk.getMinY() || y > chunk.getMaxY()) return null;
		chunk.setBlockState(pos.set(x, y, z), s, 0);
		// The block entity is created here, at the block's world position.
		if (s.hasBlockEntity() && s.getBlock() instanceof EntityBlock eb) {
			// The chunk is addressed with local x and z, but the block entity needs world
			// coordinates, so the chunk's minimum block x and z are added back here.
			BlockPos at = new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
			BlockEntity be = eb.newBlockEntity(at, s);
			if (be != null) { chunk.setBlockEntity(be); return be; }
		}
		return null;
	}
}
