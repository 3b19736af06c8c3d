/*
 * Checks the realearth:town_map loot function in two ways. The bookshop chest table is rerolled
 * near a town until it yields a filled map, which must be named after the quarter and town at that
 * spot. The function is also decoded from JSON and applied to a book at that spot, and it must
 * return the very stack it was given. Server-side work runs on the server thread through submit
 * and join.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthApi;

/** The town map job: a bookshop chest on Earth opened until it rolls a map. */
class TownMapFunctionTest {

    @Test
    void bookshopChestRollsAMapNamedAfterThePlaceAndLeavesOtherItems() throws InterruptedException {
        Main.Running running = TestServer.get();
        ServerLevel earth = running.server().getLevel(RealEarth.EARTH);
        // The coordinates become a block column on the server thread, and the chest goes 68 blocks
        // west and 12 north of it, at y 0.
        RealEarthApi.Column origin = running.server().submit(() -> RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow()).join();
        BlockPos pos = new BlockPos((int) origin.x() - 68, 0, (int) origin.z() - 12);
        // RealEarthApi.place stays empty until place data there is loaded, so it is polled every
        // 100 ms, up to 300 times, before any roll.
        for (int i = 0; i < 300 && running.server().submit(() -> RealEarthApi.place(earth, pos.getX(), pos.getZ()).isEmpty()).join(); i++) {
            Thread.sleep(100);
        }
        ResourceKey<LootTable> books = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("realearth:chests/shop_books"));
        ItemStack map = running.server().submit(() -> {
            earth.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) earth.getBlockEntity(pos);
            for (long seed = 1; seed <= 200; seed++) {
                // Each try empties the chest and sets the table with a new seed, so
                // unpackLootTable fills it afresh; the first filled map found is returned, or null
                // after seed 200.
                Collections.fill(chest.getItems(), ItemStack.EMPTY);
                chest.setLootTable(books, seed);
                chest.unpackLootTable(running.player());
                for (ItemStack stack : chest.getItems()) if (stack.is(Items.FILLED_MAP)) return stack;
            }
            return null;
        }).join();
        assertNotNull(map, "no map in 200 bookshop chests");
        assertEquals("Map of Lindhöjden, Solvarda", map.getHoverName().getString());

        // The function is decoded through the loot function codec from the same JSON form a loot
        // table would use.
        LootItemFunction townMap = LootItemFunction.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"function\": \"realearth:town_map\"}")).getOrThrow();
        ItemStack book = new ItemStack(Items.BOOK);
        LootParams params = new LootParams.Builder(earth).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .create(LootContextParamSets.CHEST);
        // assertSame requires the identical stack back, so the function must leave the book as it
        // is.
        assertSame(book, running.server().submit(() -> townMap.apply(book, new LootContext(params, RandomSource.create(1)))).join());
    }
}
