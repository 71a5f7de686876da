/*
 * Robolectric tests drive TandemActivity through launch, input-device messages, the two file
 * pickers and its saved preferences, and check each effect through the engine calls that the
 * stubbed native methods log under the tag "mkdd". heard() drains that log, so every assertion
 * sees only the calls made since the previous drain. startWith builds on it to give each picker
 * test an empty log, and heardFile turns a logged descriptor number back into a file name. Storage
 * answers both the MediaStore calls made when the ISO folder is created and the document opens
 * made by the pickers.
 */
package com.syvanex.mkdd;

import static android.view.InputDevice.SOURCE_GAMEPAD;
import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.InputDevice.SOURCE_KEYBOARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TandemActivityTest {
    /** MediaStore's files collection, which stores RELATIVE_PATH with a trailing slash, and a
     *  documents provider that serves the files of the app's cache folder. */
    public static class Storage extends ContentProvider {
        /**
         * Every insert, in order; a row's id in the returned Uri is its 1-based position in this
         * list, and query searches only this list.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // With nothing inserted the cursor comes back empty without reading args. Otherwise
            // args[0] must be the relative path with a trailing slash and args[1] the display
            // name: a stored "Documents/Project Tandem/ISOs" matches "Documents/Project
            // Tandem/ISOs/". Each match adds a row holding 1 in the first projected column, which
            // is how the second launch in startsFromLauncherAndMakesIsoFolderOnce finds the folder
            // and inserts nothing more.
            for (ContentValues values : inserted)
                if (args[0].equals(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/") &&
                    args[1].equals(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)))
                    cursor.addRow(new Object[] {1});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The type is unknown and delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The engine's calls since the last look. */
    static List<String> heard() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mkdd")) calls.add(item.msg);
        // Clearing after the read makes the next call return only later messages; it empties every
        // tag, not just "mkdd".
        ShadowLog.clear();
        return calls;
    }

    @Test public void startsFromLauncherAndMakesIsoFolderOnce() {
        // The provider is registered under MediaStore's authority, so the activity's MediaStore
        // inserts and queries land in media.inserted.
        Storage media = Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syvanex.mkdd");
        assertEquals(TandemActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(TandemActivity.class, launch).setup();
        assertEquals("Pasta publica pronta: Documents/Project Tandem/ISOs",
                ShadowLog.getLogsForTag("TANDEM-ISO").get(0).msg);
        // A second launch finds the folder through query, so the insert count stays at one.
        Robolectric.buildActivity(TandemActivity.class, launch).setup();
        assertEquals(1, media.inserted.size());
        assertEquals("Documents/Project Tandem/ISOs",
                media.inserted.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    private static ShadowInputManager input() {
        // The shadow's device list is what the activity's InputManager reports.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
    }

    private static InputDevice device(int id, int sources, boolean external) {
        return InputDeviceBuilder.newBuilder().setId(id).setSources(sources).setExternal(external).build();
    }

    /** Delivers an input device message (1 added, 2 removed, 3 changed) to the registered
     *  listeners, as the system does. */
    private static void deliver(int what, int deviceId) {
        // The listeners run on their handlers, so the main looper is idled afterwards to run them
        // before the test asserts.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked", from(int.class, what), from(int.class, deviceId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void publishesGamepadPresenceAndDeviceChanges() {
        ShadowInputManager input = input();
        input.addInputDevice(device(7, SOURCE_KEYBOARD, true));
        input.addInputDevice(device(8, SOURCE_GAMEPAD, false));
        ActivityController<TandemActivity> controller = Robolectric.buildActivity(TandemActivity.class).create();
        // An external keyboard and a built-in gamepad both leave presence false.
        assertEquals(List.of("nativeGamepadPresence present=false"), heard());

        input.addInputDevice(device(9, SOURCE_JOYSTICK, true));
        deliver(1, 9);
        // An added device produces only a presence call, with no changed call.
        assertEquals(List.of("nativeGamepadPresence present=true"), heard());
        input.removeInputDevice(9);
        deliver(2, 9);
        deliver(3, 8);
        // Removal and change each give a changed call for the device, then a fresh presence check;
        // device 8 is still built in, so presence stays false.
        assertEquals(List.of("nativeGamepadChanged deviceId=9", "nativeGamepadPresence present=false",
                "nativeGamepadChanged deviceId=8", "nativeGamepadPresence present=false"), heard());

        input.addInputDevice(device(10, SOURCE_GAMEPAD, true));
        // Device 10 arrives with no delivered message; presence turns true only once resume checks
        // again.
        controller.start().resume();
        assertEquals(List.of("nativeGamepadPresence present=true"), heard());
        controller.pause().stop().destroy();
        // After pause, stop and destroy, a delivered change produces no call at all.
        deliver(3, 10);
        assertEquals(List.of(), heard());
    }

    @Test public void gamepadRangesFallBackToJoystickAndKeepZeros() {
        // X has a range only under the gamepad source, Y only under joystick, and Z none.
        input().addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setSources(SOURCE_GAMEPAD | SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, SOURCE_GAMEPAD, -1f, 1f, 0.1f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, SOURCE_JOYSTICK, -2f, 2f, 0.2f, 0f, 0f).build());
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z};
        // Three floats per axis (min, max, flat): X comes from the gamepad range, Y falls back to
        // the joystick range, and Z, having none, stays 0, 0, 0. A device id the manager does not
        // know gives null.
        assertArrayEquals(new float[] {-1f, 1f, 0.1f, -2f, 2f, 0.2f, 0f, 0f, 0f}, ranges(5, SOURCE_GAMEPAD, axes), 0f);
        assertNull(ranges(6, SOURCE_GAMEPAD, axes));
    }

    private static float[] ranges(int deviceId, int source, int[] axes) {
        // gamepadRanges is private and static, so it is reached by reflection.
        return ReflectionHelpers.callStaticMethod(TandemActivity.class, "gamepadRanges",
                from(int.class, deviceId), from(int.class, source), from(int[].class, axes));
    }

    @Test public void givesNativeLibraryDirectory() {
        TandemActivity activity = Robolectric.buildActivity(TandemActivity.class).setup().get();
        // Set after setup, the value is still returned, so nativeLibraryDirectory reads it on each
        // call.
        activity.getApplicationInfo().nativeLibraryDir = "/data/app/com.syvanex.mkdd/lib";
        assertEquals("/data/app/com.syvanex.mkdd/lib",
                ReflectionHelpers.callInstanceMethod(activity, "nativeLibraryDirectory"));
    }

    /**
     * Under the "docs" authority this Uri opens cacheDir/game.iso.
     */
    private static final Uri ISO = Uri.parse("content://docs/game.iso");

    /** Starts the activity with the file game.iso or eos.json in its cache folder, which the
     *  documents provider serves. */
    private static TandemActivity startWith(String file) throws IOException {
        // The provider must exist before the activity starts; the file is written after setup
        // because the cache folder belongs to the activity's context.
        Robolectric.setupContentProvider(Storage.class, "docs");
        TandemActivity activity = Robolectric.buildActivity(TandemActivity.class).setup().get();
        Files.write(new File(activity.getCacheDir(), file).toPath(), new byte[] {1, 2, 3});
        // Draining here drops the calls setup made, such as the gamepad presence call, so each
        // test starts with an empty log.
        heard();
        return activity;
    }

    /** The engine's one call since the last look, with its descriptor replaced by the name of the
     *  file that it is open on. */
    private static String heardFile() throws IOException {
        List<String> calls = heard();
        assertEquals(1, calls.size());
        // "fd=42 uri=…" becomes "file=game.iso uri=…": /proc/self/fd/42 links to the open file and
        // toRealPath follows the link. This needs a Linux /proc and a descriptor that is still
        // open.
        Matcher fd = Pattern.compile("fd=(\\d+)").matcher(calls.get(0));
        assertTrue(fd.find());
        return fd.replaceFirst("file=" + Paths.get("/proc/self/fd/" + fd.group(1)).toRealPath().getFileName());
    }

    private static SharedPreferences saved(TandemActivity activity) {
        // The activity keeps the chosen ISO under iso_uri in this private preferences file.
        return activity.getSharedPreferences("tandem", Context.MODE_PRIVATE);
    }

    @Test public void picksIsoAndSavesOnlyAnOpenedOne() throws IOException {
        TandemActivity activity = startWith("game.iso");
        activity.openIsoPicker();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18001, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("application/octet-stream", picker.intent.getType());
        assertArrayEquals(new String[] {"application/octet-stream", "application/x-iso9660-image", "*/*"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ISO));
        // A good result opens the document, reports its descriptor and Uri, and saves the Uri.
        assertEquals("nativeIsoSelected file=game.iso uri=" + ISO, heardFile());
        assertEquals(ISO.toString(), saved(activity).getString("iso_uri", null));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/missing.iso")));
        // A cancel and a file that cannot be opened are both reported as cancelled, and the saved
        // Uri stays as it was.
        assertEquals(List.of("nativeIsoCancelled", "nativeIsoCancelled"), heard());
        assertEquals(ISO.toString(), saved(activity).getString("iso_uri", null));
    }

    @Test public void reopensSavedIsoOrForgetsIt() throws IOException {
        TandemActivity activity = startWith("game.iso");
        // With nothing saved, the call returns false and logs nothing, as heardFile's single-call
        // check then shows.
        assertFalse(activity.openPersistedIso());
        saved(activity).edit().putString("iso_uri", ISO.toString()).apply();
        assertTrue(activity.openPersistedIso());
        assertEquals("nativeIsoSelected file=game.iso uri=" + ISO, heardFile());

        new File(activity.getCacheDir(), "game.iso").delete();
        // Once the saved document can no longer be opened, the key is removed and no engine call
        // is made, not even a cancel.
        assertFalse(activity.openPersistedIso());
        assertFalse(saved(activity).contains("iso_uri"));
        assertEquals(List.of(), heard());
    }

    @Test public void picksEosConfigWithoutSavingIt() throws IOException {
        TandemActivity activity = startWith("eos.json");
        activity.openEosConfigPicker();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18002, picker.requestCode);
        assertEquals("application/json", picker.intent.getType());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/eos.json")));
        // Only the descriptor is passed, with no Uri, and nothing is saved.
        assertEquals("nativeEosConfigSelected file=eos.json", heardFile());
        assertTrue(saved(activity).getAll().isEmpty());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // An OK result without data counts as a cancel.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("nativeEosConfigCancelled", "nativeEosConfigCancelled"), heard());
    }
}
