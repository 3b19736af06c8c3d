// Stand-in for Minecraft's net.minecraft.core.RegistrationInfo: only the members this project calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;

/** What a registry knows about how an entry got there. */
public record RegistrationInfo(Optional<String> knownPackInfo, Lifecycle lifecycle) {
    /**
     * Experimental here, where Minecraft's is stable.
     */
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.experimental());
}
