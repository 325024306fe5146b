/*
 * Holds a lazily created singleton that remembers the current activity through a weak reference,
 * and that checks, explains and requests runtime permissions. requestPermissions reports GRANTED
 * for every permission when all are already held. Otherwise it shows a rationale dialog when the
 * system suggests one, then launches a one-shot request through the activity result registry. That
 * request's callback unregisters itself and reports the outcome for each permission.
 */
package im.crisp.client.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Keeps the current chat activity and runs runtime permission requests for the chat screens,
 * handing each permission's result to the requester.
 */
public final class ActivityTracker {

    private static ActivityTracker instance;

    /**
     * Weak, so the tracker does not keep a finished activity alive; it starts out empty.
     */
    private WeakReference<AppCompatActivity> currentActivity = new WeakReference<>(null);

    @NonNull
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void setCurrentActivity(@NonNull AppCompatActivity activity) {
        this.currentActivity = new WeakReference<>(activity);
    }

    /**
     * Requests the permissions that are not granted yet, after showing the rationale when the
     * system asks for one. Each permission's result reaches the listener.
     */
    public void requestPermissions(@NonNull Activity activity, int requestCode, @NonNull String[] permissions,
                                   @NonNull String title, @NonNull String rationale,
                                   @NonNull PermissionListener listener) {
        // granted needs every permission held, while showRationale needs only one the system
        // flags; e.g. with one of two permissions held, granted is false.
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (granted) {
            for (String permission : permissions) {
                // When everything is held, no request is made and the listener hears GRANTED for
                // each permission at once.
                listener.onPermissionResult(activity, requestCode, permission, PackageManager.PERMISSION_GRANTED);
            }
            return;
        }
        // Deferred so the request can run right away or from the dialog's OK button; the cast
        // requires the activity to be a ComponentActivity.
        Runnable request = () -> launch((ComponentActivity) activity, requestCode, permissions, listener);
        if (showRationale) {
            // The dialog offers only OK, and the request runs only when OK is pressed.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> request.run())
                    .show();
        } else {
            request.run();
        }
    }

    private void launch(@NonNull ComponentActivity activity, int requestCode, @NonNull String[] permissions,
                        @NonNull PermissionListener listener) {
        // A one-element array lets the callback reach the launcher that register returns, which
        // the lambda could not capture from a local assigned afterwards.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "im.crisp.client.permission." + requestCode,
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> results) -> {
                    // Unregistering inside the callback frees the key, so the same request code
                    // can be registered again for a later request.
                    launcher[0].unregister();
                    for (String permission : permissions) {
                        // A permission missing from the result map counts as denied, just as false
                        // does.
                        boolean granted = Boolean.TRUE.equals(results.get(permission));
                        listener.onPermissionResult(activity, requestCode, permission,
                                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    }
                });
        // Asks for the full array, including any permission already granted, so each one gets a
        // result.
        launcher[0].launch(permissions);
    }

    public interface PermissionListener {

        void onPermissionResult(@NonNull Context context, int requestCode, @NonNull String permission, int result);
    }
}
