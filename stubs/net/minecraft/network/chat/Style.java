// Stand-in for Minecraft's net.minecraft.network.chat.Style: only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, underline and click action of a component; immutable. */
public record Style(ChatFormatting color, boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withUnderlined(boolean underlined) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, underlined, event);
    }
}
