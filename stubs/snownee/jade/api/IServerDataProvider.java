// Stand-in for Jade's snownee.jade.api.IServerDataProvider: only the members this project calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Writes what the server knows about the thing looked at, for the client's components. */
public interface IServerDataProvider<T> {
    void appendServerData(CompoundTag data, T accessor);

    Identifier getUid();
}
