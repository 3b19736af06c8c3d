// Stand-in for Minecraft's net.minecraft.ChatFormatting: only the members this project calls.
package net.minecraft;

/** Chat colours and styles. */
public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, GOLD, YELLOW, WHITE;
}
