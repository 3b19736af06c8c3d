// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only the members this project calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;

/** A kind of entity and how to make one. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Boat::new);
    public static final EntityType<Boat> SPRUCE_BOAT = register("spruce_boat", Boat::new);
    public static final EntityType<Boat> BIRCH_BOAT = register("birch_boat", Boat::new);
    public static final EntityType<Cod> COD = register("cod", Cod::new);
    public static final EntityType<Minecart> MINECART = register("minecart", Minecart::new);
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<Slime> SLIME = register("slime", Slime::new);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", WanderingTrader::new);

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    /** A new entity of this type in a level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        // This stub never checks feature flags. Minecraft returns null for a type that the level
        // has not enabled.
        return factory == null ? null : factory.apply(this, level);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
