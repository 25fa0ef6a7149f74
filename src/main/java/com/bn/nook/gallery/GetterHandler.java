/*
 * Posts callbacks to the main thread's queue. Removal passes a null token, which matches every
 * pending callback and message of this handler.
 */
package com.bn.nook.gallery;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread, and drops those that have not run yet on request.
 */
public class GetterHandler extends Handler {
    public GetterHandler() {
        super(Looper.getMainLooper());
    }

    public void postGetterCallback(Runnable callback) {
        post(callback);
    }

    public void removeAllGetterCallbacks() {
        removeCallbacksAndMessages(null);
    }
}
