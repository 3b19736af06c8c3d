/*
 * Rewrites the registration info passed to a mapped registry's register method, so that entries
 * with the realearth key namespace are registered as stable and keep their known pack info.
 */
package se.valvafen.realearth.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Registers every entry in the {@code realearth} namespace with a stable lifecycle, keeping its
 * known pack info.
 */
@Mixin(MappedRegistry.class)
public abstract class RegistryLifecycleMixin {
    @ModifyVariable(method = "register", at = @At("HEAD"), argsOnly = true)
    private RegistrationInfo realearth$stableOwnEntries(RegistrationInfo info, @Local(argsOnly = true) ResourceKey<?> key) {
        // The identity check avoids building new info when the stable instance is already set.
        // Other namespaces are left untouched.
        if ("realearth".equals(key.identifier().getNamespace()) && info.lifecycle() != Lifecycle.stable())
            info = new RegistrationInfo(info.knownPackInfo(), Lifecycle.stable());

        return info;
    }
}
