// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent: only the members this project calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Fired when Distant Horizons starts handling a level. */
public abstract class DhApiLevelLoadEvent {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> event);

    /** The level that loaded. */
    public static final class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
