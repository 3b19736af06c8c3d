package se.valvafen.realearth.mixin;

import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes sign text and the waxed state straight into the fields, bypassing the block entity's
 *  own setters. */
@Mixin(SignBlockEntity.class)
public interface SignBlockEntityAccessor {
    /**
     * Setting the fields directly skips any update or sync the setters would do; the caller must
     * handle that.
     */
    @Accessor("frontText") void realearth$setFrontText(SignText text);
    @Accessor("backText") void realearth$setBackText(SignText text);
    @Accessor("isWaxed") void realearth$setWaxed(boolean waxed);
}
