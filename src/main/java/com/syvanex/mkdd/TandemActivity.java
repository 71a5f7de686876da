/*
 * Hosts the native game inside a NativeActivity and connects it to Android input and storage
 * services. Native code is told whether a physical gamepad is attached, is notified when a device
 * changes, and can read axis ranges through gamepadRanges. Native code can also ask for an ISO
 * image or a JSON config through the system document picker; onActivityResult then hands an opened
 * file descriptor, or a cancellation, back to native code. The chosen ISO URI is saved under
 * "iso_uri" in the "tandem" preferences, so openPersistedIso can reopen it later without the
 * picker.
 */
package com.syvanex.mkdd;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.InputDevice;

import java.io.IOException;

public class TandemActivity extends NativeActivity {
    /**
     * Request codes tell the two picker results apart in onActivityResult, so they must stay
     * distinct.
     */
    private static final int ISO_REQUEST = 18001;
    private static final int EOS_CONFIG_REQUEST = 18002;
    private InputManager inputManager;
    /**
     * Additions only recompute presence, while removals and changes also pass the device id to
     * native code first.
     */
    private final InputManager.InputDeviceListener controllers = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) {
            publishControllerPresence();
        }
        @Override public void onInputDeviceRemoved(int deviceId) {
            controllerChanged(deviceId);
        }
        @Override public void onInputDeviceChanged(int deviceId) {
            controllerChanged(deviceId);
        }
    };

    static { System.loadLibrary("mkdd"); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Only packages whose name ends with this suffix are locked to sensor landscape, and this
        // happens before the native activity is created.
        if (getPackageName().endsWith(".turniptest"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        inputManager = (InputManager)getSystemService(INPUT_SERVICE);
        // Callbacks run on the main looper, so they share the UI thread with the lifecycle
        // methods; the call that follows reports the starting state without waiting for an event.
        inputManager.registerInputDeviceListener(controllers, new Handler(Looper.getMainLooper()));
        publishControllerPresence();
        ensurePublicIsoFolder();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reads the device list again on every resume, so native code gets the current state.
        publishControllerPresence();
    }

    @Override protected void onDestroy() {
        // Removes the listener registered in onCreate, so no callbacks arrive after the activity
        // is destroyed.
        inputManager.unregisterInputDeviceListener(controllers);
        super.onDestroy();
    }

    private void controllerChanged(int deviceId) {
        // Native code hears about the specific device before the overall presence flag is
        // recomputed.
        nativeGamepadChanged(deviceId);
        publishControllerPresence();
    }

    /**
     * Makes exactly one nativeGamepadPresence call each time it runs. It reports true as soon as
     * any device is non-virtual, enabled, supports a gamepad or joystick source and, on Android Q
     * or later, is external. Otherwise it reports false.
     */
    private void publishControllerPresence() {
        int[] devices = inputManager.getInputDeviceIds();
        for (int id : devices) {
            InputDevice device = inputManager.getInputDevice(id);
            if (device != null && !device.isVirtual() && device.isEnabled() &&
                (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || device.isExternal()) &&
                (device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                 device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                nativeGamepadPresence(true);
                return;
            }
        }
        nativeGamepadPresence(false);
    }

    /**
     * Path of the directory that holds the app's installed native libraries.
     */
    private String nativeLibraryDirectory() {
        return getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Returns three floats per requested axis, as min, max and flat, or null if the device is
     * gone. For example, axes {X, Y} with X ranging from -1 to 1 and flat 0.1 give {-1, 1, 0.1,
     * ...}, with Y's triple at indices 3 to 5.
     */
    private static float[] gamepadRanges(int deviceId, int source, int[] axes) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return null;
        float[] result = new float[axes.length * 3];
        for (int index = 0; index < axes.length; index++) {
            InputDevice.MotionRange range = device.getMotionRange(axes[index], source);
            // Falls back to the first range for the same axis whose source includes every joystick
            // bit, when the requested source has none.
            if (range == null) {
                for (InputDevice.MotionRange candidate : device.getMotionRanges())
                    if (candidate.getAxis() == axes[index] &&
                        (candidate.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                        InputDevice.SOURCE_JOYSTICK) {
                        range = candidate;
                        break;
                    }
            }
            // Skipping leaves the slot at its default zeros, so an axis with no range reads as min
            // 0, max 0, flat 0.
            if (range == null) continue;
            int offset = index * 3;
            result[offset] = range.getMin();
            result[offset + 1] = range.getMax();
            result[offset + 2] = range.getFlat();
        }
        return result;
    }

    private void ensurePublicIsoFolder() {
        // The RELATIVE_PATH column that this method relies on only exists from Android Q onward.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            Log.i("TANDEM-ISO", "Pasta publica requer selecao SAF neste Android");
            return;
        }
        try {
            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            String relativePath = Environment.DIRECTORY_DOCUMENTS + "/Project Tandem/ISOs";
            // The query compares against the path with a trailing slash, matching the form in
            // which MediaStore stores relative paths.
            try (Cursor cursor = resolver.query(collection,
                    new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] {relativePath + "/", ".nomedia"}, null)) {
                // An existing marker means the folder is already there, so no duplicate entry is
                // inserted.
                if (cursor != null && cursor.moveToFirst()) return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, ".nomedia");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // Inserting the .nomedia entry makes MediaStore create the folder, and the marker
            // keeps media scanners from indexing the images. A null result is logged but not
            // treated as an error.
            Uri marker = resolver.insert(collection, values);
            Log.i("TANDEM-ISO", marker != null ?
                "Pasta publica pronta: Documents/Project Tandem/ISOs" :
                "Nao foi possivel criar pasta publica; SAF continua disponivel");
        } catch (Exception ex) {
            // Any failure here is only logged, so startup continues and the picker remains the way
            // to choose files.
            Log.i("TANDEM-ISO", "Pasta publica indisponivel; SAF continua disponivel");
        }
    }

    @SuppressWarnings("unused")
    public void openEosConfigPicker() {
        // Posted to the UI thread so that a caller on another thread can still start the picker.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/json", "text/plain", "*/*"});
                // The persistable flag is what allows takePersistableUriPermission to succeed
                // later in onActivityResult.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, EOS_CONFIG_REQUEST);
            }
        });
    }

    @SuppressWarnings("unused")
    public void openIsoPicker() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/octet-stream", "application/x-iso9660-image", "*/*"});
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, ISO_REQUEST);
            }
        });
    }

    @SuppressWarnings("unused")
    public boolean openPersistedIso() {
        SharedPreferences preferences = getSharedPreferences("tandem", MODE_PRIVATE);
        String text = preferences.getString("iso_uri", null);
        // A missing or empty saved URI returns false without touching native code.
        if (text == null || text.length() == 0) return false;
        ParcelFileDescriptor descriptor = null;
        try {
            Uri uri = Uri.parse(text);
            descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) throw new IllegalStateException("persisted ISO unavailable");
            // detachFd hands ownership of the raw descriptor to native code, so Java never closes
            // it. The URI text is passed as the display name.
            nativeIsoSelected(descriptor.detachFd(), text);
            return true;
        } catch (Exception ex) {
            // On failure the descriptor is closed and the stale URI is removed, so the next call
            // returns false at once.
            if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {}
            getSharedPreferences("tandem", MODE_PRIVATE).edit().remove("iso_uri").apply();
            Log.i("TANDEM-ISO", "ISO persistida indisponivel; abrindo seletor");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EOS_CONFIG_REQUEST) {
            // For each config request, native code receives exactly one of the selected or
            // cancelled callbacks.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                nativeEosConfigCancelled();
                return;
            }
            Uri uri = data.getData();
            try {
                // If the provider refuses a persistable grant, the read access granted for this
                // session still allows the file to be opened now.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
            ParcelFileDescriptor descriptor = null;
            try {
                descriptor = getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) throw new IllegalStateException("openFileDescriptor returned null");
                // Unlike the ISO, the config URI is not saved.
                nativeEosConfigSelected(descriptor.detachFd());
            } catch (Exception ex) {
                if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {}
                nativeEosConfigCancelled();
            }
            return;
        }
        // Results for any other request code are ignored.
        if (requestCode != ISO_REQUEST) return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            nativeIsoCancelled();
            return;
        }

        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ex) {
        }
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) throw new IllegalStateException("openFileDescriptor returned null");
            // The URI is saved only after the descriptor has opened, so openPersistedIso never
            // stores a URI that has just failed to open.
            getSharedPreferences("tandem", MODE_PRIVATE).edit()
                .putString("iso_uri", uri.toString()).apply();
            nativeIsoSelected(descriptor.detachFd(), uri.toString());
        } catch (Exception ex) {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException closeEx) {
                    Log.e("TANDEM-ISO", "Erro ao fechar PFD", closeEx);
                }
            }
            nativeIsoCancelled();
        }
    }

    /**
     * Implemented in the loaded library; every fd passed in has already been detached from its
     * ParcelFileDescriptor.
     */
    private static native void nativeIsoSelected(int fd, String displayName);
    private static native void nativeIsoCancelled();
    private static native void nativeEosConfigSelected(int fd);
    private static native void nativeEosConfigCancelled();
    private static native void nativeGamepadPresence(boolean present);
    private static native void nativeGamepadChanged(int deviceId);
}
