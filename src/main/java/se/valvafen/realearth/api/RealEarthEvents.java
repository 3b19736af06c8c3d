package se.valvafen.realearth.api;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The things worth reacting to, fired on the server. Anything can be
 * registered on these, including other mods.
 */
public final class RealEarthEvents {
    private RealEarthEvents() {
    }

    /** Someone stepped into another town; previous may be null. */
    public static final Event<TownEntered> TOWN_ENTERED =
            EventFactory.createArrayBacked(TownEntered.class, listeners -> (player, town, previous) -> {
                for (var listener : listeners) listener.onTownEntered(player, town, previous);
            });

    @FunctionalInterface
    public interface TownEntered {
        void onTownEntered(ServerPlayer player, RealEarthApi.Place town, @Nullable RealEarthApi.Place previous);
    }
}
