// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The properties of a block and its states. States are made as they are first asked for and
 * interned, so equal states are the same object.
 */
public final class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;
    private final Map<List<Object>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState any;

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        // Kept in declaration order; Minecraft sorts properties by name.
        this.properties = List.copyOf(properties);
        Object[] first = new Object[properties.size()];
        for (int i = 0; i < first.length; i++) first[i] = properties.get(i).getPossibleValues().get(0);
        this.any = state(first);
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public S any() {
        return (S) any;
    }

    int indexOf(Property<?> property) {
        return properties.indexOf(property);
    }

    BlockState state(Object[] values) {
        List<Object> key = Arrays.asList(values.clone());
        return states.computeIfAbsent(key, k -> new BlockState(owner, this, k.toArray()));
    }

    /** Collects the properties a block declares. */
    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            // No check for duplicate names, which Minecraft's builder rejects with an exception.
            properties.addAll(Arrays.asList(added));
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
