// Stand-in for Minecraft's net.minecraft.world.entity.monster.Slime: only the members this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** A slime. */
public class Slime extends Mob {
    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** Slimes spawn in slime chunks below Y 40, on one try in ten. */
    public static boolean checkSlimeSpawnRules(EntityType<Slime> type, LevelAccessor level, EntitySpawnReason reason,
                                               BlockPos pos, RandomSource random) {
        if (!(level instanceof WorldGenLevel world)) return false;
        ChunkPos chunk = new ChunkPos(pos);
        boolean slimeChunk = WorldgenRandom.seedSlimeChunk(chunk.x(), chunk.z(), world.getSeed(), 987234911L).nextInt(10) == 0;
        // Only the slime-chunk test is made; unlike Minecraft, this stub skips the peaceful check,
        // the swamp surface rule, the spawner case and the general mob spawn checks.
        return random.nextInt(10) == 0 && slimeChunk && pos.getY() < 40;
    }
}
