// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A generated chunk in a level. */
public class LevelChunk extends ChunkAccess {
    /** The full chunk made from a generated proto chunk; the blocks are shared, not copied. */
    public LevelChunk(Level level, ChunkAccess generated) {
        // Shares the block-entity map too, where Minecraft puts them into a map of its own.
        super(generated);
        generated.getBlockEntities().values().forEach(be -> be.setLevel(level));
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
