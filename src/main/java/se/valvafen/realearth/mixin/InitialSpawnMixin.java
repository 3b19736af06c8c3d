package se.valvafen.realearth.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.world.EarthChunkGenerator;

/**
 * Places the initial spawn on land near the terrain's start point when a terrain field is
 * loaded and the level uses the Earth chunk generator; otherwise the vanilla search runs.
 */
@Mixin(MinecraftServer.class)
public abstract class InitialSpawnMixin {
    /**
     * Only replaces the climate-based spawn search; the rest of setInitialSpawn still runs on the
     * returned position.
     */
    @WrapOperation(method = "setInitialSpawn",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Climate$Sampler;findSpawnPosition()Lnet/minecraft/core/BlockPos;"))
    private static BlockPos realearth$spawnAtStart(Climate.Sampler sampler, Operation<BlockPos> original,
                                                   @Local(argsOnly = true) ServerLevel level) {
        // May be null when no terrain is loaded; then the vanilla search is used.
        TerrainField terrain = RealEarth.terrain();
        if (terrain != null && level.getChunkSource().getGenerator() instanceof EarthChunkGenerator) {
            // landNear returns an {x, z} pair.
            int[] place = terrain.landNear(terrain.startX(), terrain.startZ());
            // Y is 0 here; the later spawn logic chooses the actual height from this column.
            return new BlockPos(place[0], 0, place[1]);
        }
        return original.call(sampler);
    }
}
