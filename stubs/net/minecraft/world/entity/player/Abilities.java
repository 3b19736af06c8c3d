// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only the members this project calls.
package net.minecraft.world.entity.player;

/** What a player may do: fly. */
public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
