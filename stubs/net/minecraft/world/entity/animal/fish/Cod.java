// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.Cod: only the members this project calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A cod. */
public class Cod extends WaterAnimal {
    /**
     * Vanilla Cod extends AbstractSchoolingFish.
     */
    public Cod(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }
}
