// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: only the members this project calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A villager. */
public class Villager extends Mob {
    private int villagerXp;
    private boolean trading;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /**
     * Empty in this stub; Minecraft's Villager sets the age here.
     */
    public void setAge(int age) {
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public boolean isTrading() {
        return trading;
    }
}
