package se.valvafen.realearth.mixin;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.valvafen.realearth.world.MonumentHeight;

/**
 * Moves a monument built while the thread-local monument Y offset is set, the building and every
 * room in it, by that offset; see the ocean monument structure mixin, which sets it.
 */
@Mixin(OceanMonumentPieces.MonumentBuilding.class)
public abstract class MonumentBuildingMixin {
    /**
     * The rooms, already placed against the building's vanilla height.
     */
    @Shadow @Final private List<OceanMonumentPieces.OceanMonumentPiece> childPieces;

    /**
     * At RETURN the constructor has already placed the rooms against the unmoved building, so the
     * building and its rooms can take one shared offset and keep their layout.
     */
    @Inject(method = "<init>(Lnet/minecraft/util/RandomSource;IILnet/minecraft/core/Direction;)V", at = @At("RETURN"))
    private void realearth$moveByOffset(RandomSource random, int x, int z, Direction orientation, CallbackInfo ci) {
        // Unset means no offset, so monuments built outside the structure's methods stay put.
        Integer offset = MonumentHeight.OFFSET.get();
        if (offset == null) return;
        ((StructurePiece) (Object) this).move(0, offset, 0);
        // Rooms are pieces of their own. Each is moved by the same offset so it stays inside the
        // building.
        for (OceanMonumentPieces.OceanMonumentPiece piece : this.childPieces) piece.move(0, offset, 0);
    }
}
