// Stand-in for Brigadier's com.mojang.brigadier.Message: only the members this project and the stand-in host call.
package com.mojang.brigadier;

/** Text that can be shown to the user, such as an error message. */
public interface Message {
    /** The plain text of this message. */
    String getString();
}
