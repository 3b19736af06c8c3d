// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.objects.DhApiResult: only the members this project calls, and the host's way to make one.
package com.seibel.distanthorizons.api.objects;

/** Whether an API call was accepted, and why not if it was refused. */
public final class DhApiResult<T> {
    public final boolean success;
    public final String message;

    private DhApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static <T> DhApiResult<T> createSuccess() {
        return new DhApiResult<>(true, "");
    }

    public static <T> DhApiResult<T> createFail(String message) {
        return new DhApiResult<>(false, message);
    }
}
