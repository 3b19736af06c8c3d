// Stand-in for Jade's snownee.jade.api.BlockAccessor: only the members this project calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** The block looked at: its level, position and the data the server providers wrote for it. */
public final class BlockAccessor {
    private final Level level;
    private final BlockPos position;
    private final CompoundTag serverData;

    public BlockAccessor(Level level, BlockPos position, CompoundTag serverData) {
        this.level = level;
        this.position = position;
        this.serverData = serverData;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPosition() {
        return position;
    }

    public CompoundTag getServerData() {
        return serverData;
    }
}
