// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only the members this project calls.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat does. */
public interface ClickEvent {
    /** Opens a web page. */
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
