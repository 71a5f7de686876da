// Stand-in for NativeActivity's native loader under Robolectric: the real onCreate loads the
// engine's library through a BaseDexClassLoader, which the sandbox has not. Only Activity.onCreate
// runs here.
package com.syvanex.mkdd;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the platform's onCreate, nothing takes over the window's surface or input queue
        // either.
        reflector(ActivityCreate.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityCreate {
        @Direct void onCreate(Bundle savedInstanceState);
    }
}
