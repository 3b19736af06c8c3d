// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the blocks this project and the stand-in host use.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** The blocks, registered under their vanilla ids. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, props().air());
    /**
     * Walls here are plain blocks with no states, whereas Minecraft's walls carry up, side
     * connection and waterlogged properties.
     */
    public static final Block ANDESITE_WALL = register("andesite_wall", Block::new, props());
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Block::new, props());
    public static final Block MOSSY_STONE_BRICK_WALL = register("mossy_stone_brick_wall", Block::new, props());
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", Block::new, props());
    public static final Block BEDROCK = register("bedrock", Block::new, props());
    public static final Block BOOKSHELF = register("bookshelf", Block::new, props());
    public static final Block BRICKS = register("bricks", Block::new, props());
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", Block::new, props());
    public static final Block TERRACOTTA = register("terracotta", Block::new, props());
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", Block::new, props());
    public static final Block RED_TERRACOTTA = register("red_terracotta", Block::new, props());
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", Block::new, props());
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", Block::new, props());
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", Block::new, props());
    /**
     * Cake has no bites property here, unlike Minecraft's cake.
     */
    public static final Block CAKE = register("cake", Block::new, props());
    public static final Block CAULDRON = register("cauldron", Block::new, props());
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", Block::new, props());
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, props());
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, props());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props());
    /**
     * Both slabs are plain blocks without Minecraft's slab type and waterlogged properties.
     */
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", Block::new, props());
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, props());
    public static final Block CUT_SANDSTONE = register("cut_sandstone", Block::new, props());
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, props());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, props());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, props());
    public static final Block ACACIA_PLANKS = register("acacia_planks", Block::new, props());
    public static final Block BIRCH_PLANKS = register("birch_planks", Block::new, props());
    public static final Block DEEPSLATE = register("deepslate", Block::new, props());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, props());
    public static final Block DIRT = register("dirt", Block::new, props());
    /**
     * Grass has no snowy property here, while Minecraft's grass block has one.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props());
    public static final Block GRAVEL = register("gravel", Block::new, props());
    public static final Block GRAY_CONCRETE = register("gray_concrete", Block::new, props());
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", Block::new, props());
    public static final Block WHITE_CONCRETE = register("white_concrete", Block::new, props());
    public static final Block ORANGE_CONCRETE = register("orange_concrete", Block::new, props());
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete", Block::new, props());
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", Block::new, props());
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", Block::new, props());
    public static final Block LIME_CONCRETE = register("lime_concrete", Block::new, props());
    public static final Block PINK_CONCRETE = register("pink_concrete", Block::new, props());
    public static final Block CYAN_CONCRETE = register("cyan_concrete", Block::new, props());
    public static final Block PURPLE_CONCRETE = register("purple_concrete", Block::new, props());
    public static final Block BLUE_CONCRETE = register("blue_concrete", Block::new, props());
    public static final Block BROWN_CONCRETE = register("brown_concrete", Block::new, props());
    public static final Block GREEN_CONCRETE = register("green_concrete", Block::new, props());
    public static final Block RED_CONCRETE = register("red_concrete", Block::new, props());
    public static final Block BLACK_CONCRETE = register("black_concrete", Block::new, props());
    public static final Block MUD_BRICKS = register("mud_bricks", Block::new, props());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, props());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, props());
    public static final Block LAPIS_BLOCK = register("lapis_block", Block::new, props());
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", Block::new, props());
    public static final Block MELON = register("melon", Block::new, props());
    public static final Block PUMPKIN = register("pumpkin", Block::new, props());
    public static final Block OXIDIZED_CUT_COPPER = register("oxidized_cut_copper", Block::new, props());
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, props());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, props());
    public static final Block SAND = register("sand", Block::new, props());
    public static final Block SANDSTONE = register("sandstone", Block::new, props());
    public static final Block SMOOTH_RED_SANDSTONE = register("smooth_red_sandstone", Block::new, props());
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Block::new, props());
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, props());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, props());
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, props());
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", Block::new, props());
    public static final Block WAXED_OXIDIZED_CHISELED_COPPER = register("waxed_oxidized_chiseled_copper", Block::new, props());
    public static final Block WAXED_OXIDIZED_COPPER = register("waxed_oxidized_copper", Block::new, props());
    public static final Block BLACK_WOOL = register("black_wool", Block::new, props());
    public static final Block BLUE_WOOL = register("blue_wool", Block::new, props());
    public static final Block BROWN_WOOL = register("brown_wool", Block::new, props());
    public static final Block GREEN_WOOL = register("green_wool", Block::new, props());
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", Block::new, props());
    public static final Block ORANGE_WOOL = register("orange_wool", Block::new, props());
    public static final Block RED_WOOL = register("red_wool", Block::new, props());
    public static final Block WHITE_WOOL = register("white_wool", Block::new, props());
    public static final Block YELLOW_WOOL = register("yellow_wool", Block::new, props());
    /**
     * Fences here have no side connection or waterlogged properties, which Minecraft's fences
     * carry.
     */
    public static final Block OAK_FENCE = register("oak_fence", Block::new, props());
    public static final Block SPRUCE_FENCE = register("spruce_fence", Block::new, props());
    /**
     * Composter and brewing stand lack Minecraft's fill level and bottle properties.
     */
    public static final Block COMPOSTER = register("composter", Block::new, props());
    public static final Block BREWING_STAND = register("brewing_stand", Block::new, props());
    public static final Block STONE = register("stone", Block::new, props());
    public static final Block DIRT_PATH = register("dirt_path", Block::new, props());
    public static final Block MUD = register("mud", Block::new, props());
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, props());
    public static final Block RED_SAND = register("red_sand", Block::new, props());
    /**
     * Leaves have no distance, persistent or waterlogged properties here, unlike Minecraft's
     * leaves.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, props());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", Block::new, props());
    public static final Block BIRCH_LEAVES = register("birch_leaves", Block::new, props());
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", Block::new, props());
    public static final Block ACACIA_LEAVES = register("acacia_leaves", Block::new, props());
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", Block::new, props());
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", Block::new, props());
    public static final Block ALLIUM = register("allium", Block::new, props().noCollision());
    public static final Block AZURE_BLUET = register("azure_bluet", Block::new, props().noCollision());
    public static final Block CORNFLOWER = register("cornflower", Block::new, props().noCollision());
    public static final Block DANDELION = register("dandelion", Block::new, props().noCollision());
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Block::new, props().noCollision());
    public static final Block PINK_TULIP = register("pink_tulip", Block::new, props().noCollision());
    public static final Block POPPY = register("poppy", Block::new, props().noCollision());
    public static final Block RED_TULIP = register("red_tulip", Block::new, props().noCollision());
    public static final Block WHITE_TULIP = register("white_tulip", Block::new, props().noCollision());
    /**
     * Plain fire here has no states, though Minecraft's fire has age and side properties.
     */
    public static final Block FIRE = register("fire", Block::new, props().noCollision().replaceable());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, props().noCollision().replaceable());
    public static final Block WATER = register("water", Block::new, props().liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", Block::new, props().liquid(Fluids.LAVA));
    public static final Block POTTED_AZURE_BLUET = register("potted_azure_bluet", FlowerPotBlock::new, props());
    public static final Block POTTED_BLUE_ORCHID = register("potted_blue_orchid", FlowerPotBlock::new, props());
    public static final Block POTTED_DANDELION = register("potted_dandelion", FlowerPotBlock::new, props());
    public static final Block POTTED_FERN = register("potted_fern", FlowerPotBlock::new, props());
    public static final Block POTTED_OXEYE_DAISY = register("potted_oxeye_daisy", FlowerPotBlock::new, props());
    public static final Block POTTED_POPPY = register("potted_poppy", FlowerPotBlock::new, props());
    public static final Block FLOWER_POT = register("flower_pot", FlowerPotBlock::new, props());
    public static final Block ACACIA_LOG = register("acacia_log", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block OAK_LOG = register("oak_log", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block SPRUCE_LOG = register("spruce_log", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block HAY_BLOCK = register("hay_block", Block::new, props().states(BlockStateProperties.AXIS));
    public static final Block ACACIA_STAIRS = register("acacia_stairs", StairBlock::new, props());
    public static final Block BRICK_STAIRS = register("brick_stairs", StairBlock::new, props());
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", StairBlock::new, props());
    public static final Block DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", StairBlock::new, props());
    public static final Block OAK_STAIRS = register("oak_stairs", StairBlock::new, props());
    public static final Block OXIDIZED_CUT_COPPER_STAIRS = register("oxidized_cut_copper_stairs", StairBlock::new, props());
    public static final Block SANDSTONE_STAIRS = register("sandstone_stairs", StairBlock::new, props());
    public static final Block SMOOTH_SANDSTONE_STAIRS = register("smooth_sandstone_stairs", StairBlock::new, props());
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", StairBlock::new, props());
    public static final Block POLISHED_ANDESITE_STAIRS = register("polished_andesite_stairs", StairBlock::new, props());
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", StairBlock::new, props());
    public static final Block MOSSY_COBBLESTONE_STAIRS = register("mossy_cobblestone_stairs", StairBlock::new, props());
    public static final Block ACACIA_DOOR = register("acacia_door", DoorBlock::new, props());
    public static final Block JUNGLE_DOOR = register("jungle_door", DoorBlock::new, props());
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, props());
    public static final Block SPRUCE_DOOR = register("spruce_door", DoorBlock::new, props());
    public static final Block BLUE_BED = register("blue_bed", BedBlock::new, props());
    public static final Block BROWN_BED = register("brown_bed", BedBlock::new, props());
    public static final Block CYAN_BED = register("cyan_bed", BedBlock::new, props());
    public static final Block GREEN_BED = register("green_bed", BedBlock::new, props());
    public static final Block LIGHT_GRAY_BED = register("light_gray_bed", BedBlock::new, props());
    public static final Block RED_BED = register("red_bed", BedBlock::new, props());
    public static final Block WHITE_BED = register("white_bed", BedBlock::new, props());
    public static final Block YELLOW_BED = register("yellow_bed", BedBlock::new, props());
    public static final Block BLUE_CARPET = register("blue_carpet", CarpetBlock::new, props());
    public static final Block BROWN_CARPET = register("brown_carpet", CarpetBlock::new, props());
    public static final Block CYAN_CARPET = register("cyan_carpet", CarpetBlock::new, props());
    public static final Block GREEN_CARPET = register("green_carpet", CarpetBlock::new, props());
    public static final Block LIGHT_GRAY_CARPET = register("light_gray_carpet", CarpetBlock::new, props());
    public static final Block RED_CARPET = register("red_carpet", CarpetBlock::new, props());
    public static final Block WHITE_CARPET = register("white_carpet", CarpetBlock::new, props());
    public static final Block YELLOW_CARPET = register("yellow_carpet", CarpetBlock::new, props());
    public static final Block ACACIA_WALL_SIGN = register("acacia_wall_sign", WallSignBlock::new, props().noCollision());
    public static final Block BIRCH_WALL_SIGN = register("birch_wall_sign", WallSignBlock::new, props().noCollision());
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", WallSignBlock::new, props().noCollision());
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", WallSignBlock::new, props().noCollision());
    /**
     * Minecraft's standing sign also has a waterlogged property, which this one lacks.
     */
    public static final Block SPRUCE_SIGN = register("spruce_sign", p -> new WithEntity(p, SignBlockEntity::new), props().noCollision().states(BlockStateProperties.ROTATION_16));
    public static final Block ANVIL = register("anvil", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Cartography, fletching and smithing tables get a facing property here, which Minecraft's
     * versions of these blocks do not have.
     */
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block FLETCHING_TABLE = register("fletching_table", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Minecraft's grindstone also has an attach face property, but here it has facing only.
     */
    public static final Block GRINDSTONE = register("grindstone", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Minecraft's lectern adds powered and has book properties, which are absent here.
     */
    public static final Block LECTERN = register("lectern", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block LOOM = register("loom", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block STONECUTTER = register("stonecutter", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Minecraft's ladder is also waterloggable, but this one has facing only.
     */
    public static final Block LADDER = register("ladder", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * The barrel lacks Minecraft's open property, and it shares one container entity type with the
     * chest, where Minecraft gives each its own block class and block entity.
     */
    public static final Block BARREL = register("barrel", p -> new WithEntity(p, RandomizableContainerBlockEntity::new), props().states(BlockStateProperties.FACING));
    /**
     * The chest lacks Minecraft's chest type and waterlogged properties.
     */
    public static final Block CHEST = register("chest", p -> new WithEntity(p, RandomizableContainerBlockEntity::new), props().states(BlockStateProperties.HORIZONTAL_FACING));
    /**
     * The three furnaces have no lit property and share the abstract furnace entity type, where
     * Minecraft gives each its own furnace entity subclass.
     */
    public static final Block BLAST_FURNACE = register("blast_furnace", p -> new WithEntity(p, AbstractFurnaceBlockEntity::new), props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block FURNACE = register("furnace", p -> new WithEntity(p, AbstractFurnaceBlockEntity::new), props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block SMOKER = register("smoker", p -> new WithEntity(p, AbstractFurnaceBlockEntity::new), props().states(BlockStateProperties.HORIZONTAL_FACING));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", ChiseledBookShelfBlock::new, props());
    /**
     * Minecraft's bell also has a powered property.
     */
    public static final Block BELL = register("bell", Block::new, props().states(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.BELL_ATTACHMENT));
    /**
     * Minecraft's lantern is also waterloggable.
     */
    public static final Block LANTERN = register("lantern", Block::new, props().states(BlockStateProperties.HANGING).lightLevel(s -> 15));
    /**
     * Panes keep only the four side links and lack Minecraft's waterlogged property.
     */
    public static final Block GLASS_PANE = register("glass_pane", Block::new, props().states(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST));
    public static final Block LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", Block::new, props().states(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST));
    public static final Block WHEAT = register("wheat", Block::new, props().noCollision().states(BlockStateProperties.AGE_7));
    public static final Block CARROTS = register("carrots", Block::new, props().noCollision().states(BlockStateProperties.AGE_7));
    public static final Block POTATOES = register("potatoes", Block::new, props().noCollision().states(BlockStateProperties.AGE_7));
    public static final Block BEETROOTS = register("beetroots", Block::new, props().noCollision().states(BlockStateProperties.AGE_3));
    public static final Block FARMLAND = register("farmland", Block::new, props().states(BlockStateProperties.MOISTURE));
    public static final Block WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new, props());
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", PressurePlateBlock::new, props().noCollision());
    public static final Block RAIL = register("rail", RailBlock::new, props().noCollision());
    public static final Block POWERED_RAIL = register("powered_rail", PoweredRailBlock::new, props().noCollision());

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties properties) {
        return register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), factory, properties);
    }

    /** Makes a block under its key and registers it. */
    public static Block register(ResourceKey<Block> key, Function<BlockBehaviour.Properties, Block> factory,
                                 BlockBehaviour.Properties properties) {
        Block block = factory.apply(properties.setId(key));
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        return block;
    }

    /** A plain block that keeps a block entity. */
    static final class WithEntity extends Block implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

        WithEntity(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> entity) {
            super(properties);
            this.entity = entity;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return entity.apply(pos, state);
        }
    }
}
