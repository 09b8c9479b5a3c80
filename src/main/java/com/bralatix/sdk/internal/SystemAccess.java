package com.bralatix.sdk.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the managers what they take from the system: a handler on the main looper, where observer
 * callbacks run.
 */
public class SystemAccess {

    public Handler newHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
