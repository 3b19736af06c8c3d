package se.valvafen.realearth.mixin;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the box of terrain the beardifier adjusts around structures. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    /**
     * May be null; callers must check before reading the box.
     */
    @Accessor("affectedBox") @Nullable BoundingBox realearth$affectedBox();
}
