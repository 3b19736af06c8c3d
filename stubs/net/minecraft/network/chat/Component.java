// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members this project calls.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of chat text with a style and appended siblings. */
public interface Component {
    /** This component's own text, without its siblings. */
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
