// Stand-in for the Jade mod's own side of its API: loading the plugins from the jade entrypoint and asking their
// providers about a block.
package snownee.jade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/** The registered providers of every mod's plugin, and the tooltip they make for a block. */
public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration {
    private static JadeHost instance;

    private final List<Registered<IServerDataProvider<BlockAccessor>>> data = new ArrayList<>();
    private final List<Registered<IBlockComponentProvider>> components = new ArrayList<>();

    /** A provider and the class of blocks it answers for. */
    private record Registered<T>(T provider, Class<? extends Block> block) {
    }

    private JadeHost() {
    }

    /** The host, with the plugins of every mod's {@code jade} entrypoint registered on first use. */
    public static synchronized JadeHost get() {
        if (instance == null) {
            instance = new JadeHost();
            for (IWailaPlugin plugin : FabricLoader.getInstance().getEntrypoints("jade", IWailaPlugin.class)) {
                plugin.register(instance);
                // Both register methods run in one process in this stub, while Jade calls
                // registerClient only on the client.
                plugin.registerClient(instance);
            }
            instance.components.sort(Comparator.comparingInt(r -> r.provider().getDefaultPriority()));
        }
        return instance;
    }

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> block) {
        data.add(new Registered<>(provider, block));
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> block) {
        components.add(new Registered<>(provider, block));
    }

    /**
     * The tooltip lines for a block, as text: the server data providers write their tag, then the
     * components read it, in order of priority. Run it on the server thread.
     */
    public List<String> tooltip(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        // The server data tag goes straight to the components, with no network sync in between.
        BlockAccessor accessor = new BlockAccessor(level, pos, new CompoundTag());
        for (var r : data) {
            if (r.block().isInstance(block)) r.provider().appendServerData(accessor.getServerData(), accessor);
        }
        List<String> lines = new ArrayList<>();
        ITooltip tooltip = line -> lines.add(line.getString());
        IPluginConfig config = new IPluginConfig() {
        };
        for (var r : components) {
            if (r.block().isInstance(block)) r.provider().appendTooltip(tooltip, accessor, config);
        }
        return lines;
    }
}
