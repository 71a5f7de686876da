// Stand-in for the engine, the native library mkdd, which is not rebuilt: it takes
// TandemActivity's six native calls and logs each one with its arguments under the tag "mkdd".
package com.syvanex.mkdd;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TandemActivity.class)
public class ShadowTandemActivity extends ShadowNativeActivity {
    /**
     * Each engine call here only writes a log line; heard() in the test reads them back by this
     * tag, and no descriptor passed in is ever closed.
     */
    private static final String TAG = "mkdd";

    @Implementation
    protected static void nativeIsoSelected(int fd, String displayName) {
        Log.i(TAG, "nativeIsoSelected fd=" + fd + " uri=" + displayName);
    }

    @Implementation
    protected static void nativeIsoCancelled() {
        Log.i(TAG, "nativeIsoCancelled");
    }

    @Implementation
    protected static void nativeEosConfigSelected(int fd) {
        Log.i(TAG, "nativeEosConfigSelected fd=" + fd);
    }

    @Implementation
    protected static void nativeEosConfigCancelled() {
        Log.i(TAG, "nativeEosConfigCancelled");
    }

    @Implementation
    protected static void nativeGamepadPresence(boolean present) {
        Log.i(TAG, "nativeGamepadPresence present=" + present);
    }

    @Implementation
    protected static void nativeGamepadChanged(int deviceId) {
        Log.i(TAG, "nativeGamepadChanged deviceId=" + deviceId);
    }
}
