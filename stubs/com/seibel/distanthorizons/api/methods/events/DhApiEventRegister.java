// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.DhApiEventRegister: only the members this
// project calls, and the host's side: the level-load event fired for each server level once the server has started.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerLevel;

/** Where handlers are registered for Distant Horizons' events. */
public final class DhApiEventRegister {
    private static final List<DhApiLevelLoadEvent> LEVEL_LOAD = new CopyOnWriteArrayList<>();

    static {
        // Distant Horizons takes up a server's levels once it has started.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                var param = new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(new ServerLevelWrapper(level)));
                for (DhApiLevelLoadEvent handler : LEVEL_LOAD) handler.onLevelLoad(param);
            }
        });
    }

    private DhApiEventRegister() {
    }

    /** Registers a handler for an event; the level-load event is the one fired here. */
    public static <T> void on(Class<T> event, T handler) {
        // Distant Horizons takes handlers for many event classes, but this stub refuses every
        // event other than level load.
        if (event != DhApiLevelLoadEvent.class) throw new IllegalArgumentException("No event " + event.getName());
        LEVEL_LOAD.add((DhApiLevelLoadEvent) handler);
    }

    /** A server level as handed to the handlers. */
    private record ServerLevelWrapper(ServerLevel level) implements IDhApiLevelWrapper {
        @Override
        public EDhApiLevelType getLevelType() {
            return EDhApiLevelType.SERVER_LEVEL;
        }

        @Override
        public Object getWrappedMcObject() {
            return level;
        }
    }
}
