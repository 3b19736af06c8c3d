// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam: only the members this project calls.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** What an event hands its handlers. */
public final class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
