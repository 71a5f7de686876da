package com.syvanex.mkdd;

import static android.view.InputDevice.SOURCE_GAMEPAD;
import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.InputDevice.SOURCE_KEYBOARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TandemActivityTest {
    /** MediaStore's files collection: it keeps what is inserted and, like the media provider,
     *  stores RELATIVE_PATH with a trailing slash. */
    public static class Media extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : inserted)
                if (args[0].equals(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/") &&
                    args[1].equals(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)))
                    cursor.addRow(new Object[] {1});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mkdd")) calls.add(item.msg);
        return calls;
    }

    static String lastEngineCall() {
        List<String> calls = engine();
        return calls.get(calls.size() - 1);
    }

    @Test public void startsFromLauncherAndMakesIsoFolderOnce() {
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syvanex.mkdd");
        assertEquals(TandemActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(TandemActivity.class, launch).setup();
        Robolectric.buildActivity(TandemActivity.class, launch).setup();
        assertEquals(1, media.inserted.size());
        assertEquals("Documents/Project Tandem/ISOs",
                media.inserted.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Pasta publica pronta: Documents/Project Tandem/ISOs",
                ShadowLog.getLogsForTag("TANDEM-ISO").get(0).msg);
    }

    private static InputDevice device(int id, int sources, boolean external) {
        return InputDeviceBuilder.newBuilder().setId(id).setSources(sources).setExternal(external).build();
    }

    /** Delivers an input device message to the registered listeners, as the system does. */
    private static void deliver(int what, int deviceId) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked", from(int.class, what), from(int.class, deviceId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void publishesGamepadPresenceAndDeviceChanges() {
        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        input.addInputDevice(device(7, SOURCE_KEYBOARD, true));
        input.addInputDevice(device(8, SOURCE_GAMEPAD, false));
        ActivityController<TandemActivity> controller = Robolectric.buildActivity(TandemActivity.class).setup();
        assertEquals("nativeGamepadPresence present=false", lastEngineCall());

        input.addInputDevice(device(9, SOURCE_JOYSTICK, true));
        deliver(1, 9); // added
        assertEquals("nativeGamepadPresence present=true", lastEngineCall());
        input.removeInputDevice(9);
        deliver(2, 9); // removed
        List<String> calls = engine();
        assertEquals(List.of("nativeGamepadChanged deviceId=9", "nativeGamepadPresence present=false"),
                calls.subList(calls.size() - 2, calls.size()));
        deliver(3, 8); // changed
        assertEquals("nativeGamepadChanged deviceId=8", engine().get(calls.size()));

        input.addInputDevice(device(10, SOURCE_GAMEPAD, true));
        controller.pause().resume();
        assertEquals("nativeGamepadPresence present=true", lastEngineCall());
        int heard = engine().size();
        controller.pause().stop().destroy();
        deliver(3, 10);
        assertEquals(heard, engine().size());
    }

    @Test public void gamepadRangesFallBackToJoystickAndKeepZeros() {
        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        input.addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setSources(SOURCE_GAMEPAD | SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, SOURCE_GAMEPAD, -1f, 1f, 0.1f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, SOURCE_GAMEPAD, -3f, 3f, 0.3f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, SOURCE_JOYSTICK, -2f, 2f, 0.2f, 0f, 0f).build());
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z};
        assertArrayEquals(new float[] {-1f, 1f, 0.1f, -3f, 3f, 0.3f, 0f, 0f, 0f}, ranges(5, SOURCE_GAMEPAD, axes), 0f);
        assertArrayEquals(new float[] {0f, 0f, 0f, -2f, 2f, 0.2f, 0f, 0f, 0f}, ranges(5, SOURCE_JOYSTICK, axes), 0f);
        assertNull(ranges(6, SOURCE_GAMEPAD, axes));
    }

    private static float[] ranges(int deviceId, int source, int[] axes) {
        return ReflectionHelpers.callStaticMethod(TandemActivity.class, "gamepadRanges",
                from(int.class, deviceId), from(int.class, source), from(int[].class, axes));
    }

    @Test public void givesNativeLibraryDirectory() {
        TandemActivity activity = Robolectric.buildActivity(TandemActivity.class).setup().get();
        activity.getApplicationInfo().nativeLibraryDir = "/data/app/com.syvanex.mkdd/lib";
        assertEquals("/data/app/com.syvanex.mkdd/lib",
                ReflectionHelpers.callInstanceMethod(activity, "nativeLibraryDirectory"));
    }
}
