// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import se.valvafen.realearth.mixin.SignBlockEntityAccessor;

/**
 * The text of a sign. Implements the project's accessor mixin, as Mixin would at run time.
 */
public class SignBlockEntity extends BlockEntity implements SignBlockEntityAccessor {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    @Override
    public void realearth$setFrontText(SignText text) {
        this.frontText = text;
    }

    @Override
    public void realearth$setBackText(SignText text) {
        this.backText = text;
    }

    @Override
    public void realearth$setWaxed(boolean waxed) {
        this.isWaxed = waxed;
    }
}
