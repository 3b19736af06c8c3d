// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk being generated: its status so far and the entities spawned into it. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final List<Entity> entities = new ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, heightAccessor);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public synchronized void addEntity(Entity entity) {
        // Keeps the entity object, where Minecraft saves it to a tag.
        entities.add(entity);
    }

    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }
}
