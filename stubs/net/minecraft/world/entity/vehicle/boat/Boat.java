// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.Boat: only the members this project calls.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A wooden boat. */
public class Boat extends AbstractBoat {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }
}
