/*
 * Requests one Android runtime permission for the event handler's activity and remembers whether
 * it was already asked for in the installed app version. launchPermissionActivity starts the
 * nested Activity with the permission and dialog texts as extras and hands over the handler
 * through a static weak reference. That activity requests the permission, stores the app's
 * lastUpdateTime under a per-permission preference key, and after a denial shows a dialog that may
 * ask once more. When it is destroyed after a grant it calls onPermissionGranted.
 * isPermanentlyDenied reads the stored time back through the same handler activity's preferences.
 */
package at.solmelin.mft.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class PermissionChecker {

    // this class automatically requests specific missing android runtime permissions
    public static class Activity extends android.app.Activity {
        private static WeakReference<IMFTSensorEventHandler> handlerRef;
        private String permission, dialogTitle, dialogMessage;
        private int retryCount = 0;
        private boolean granted = false;

        @Override
        protected void onCreate(Bundle savedState) {
            super.onCreate(savedState);

            Intent intent = getIntent();
            // These extras are written by launchPermissionActivity; request code 101 must match
            // the check in onRequestPermissionsResult.
            permission = intent.getStringExtra("at.solmelin.mft.sensor.EXTRA_PERMISSION");
            dialogTitle = intent.getStringExtra("at.solmelin.mft.sensor.EXTRA_DLG_TITLE");
            dialogMessage = intent.getStringExtra("at.solmelin.mft.sensor.EXTRA_DLG_MSG");

            String[] perms = { permission };
            requestPermissions(perms, 101);
        }

        @Override
        protected void onDestroy() {
            // onPermissionGranted() is called only after a grant, and only if the handler is still
            // reachable; an activity restored after its process was killed has none.
            IMFTSensorEventHandler eventHandler = (handlerRef != null ? handlerRef.get() : null);
            if (granted && eventHandler != null) {
                Log.debug("restarting app with granted permission");
                eventHandler.onPermissionGranted();
            }
            super.onDestroy();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
            if (requestCode != 101) {
                return;
            }

            // The grant flag is taken from the index where the requested permission appears in the
            // result arrays.
            boolean bNotFound = true;
            for (int i = 0; i < permissions.length; ++i) {
                if (permission.equals(permissions[i])) {
                    bNotFound = false;
                    granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    break;
                }
            }
            if (bNotFound) {
                // empty arrays mean the request was interrupted: a cancellation
                if (permissions.length == 0) {
                    finish();
                }
                return; // our permission is not part of this result
            }

            Log.debug(permission + (granted ? ": granted" : ": denied"));

            android.app.Activity activity = null;
            IMFTSensorEventHandler eventHandler = (handlerRef != null ? handlerRef.get() : null);
            if (eventHandler != null) {
                activity = eventHandler.getActivity();
            }
            // The time is stored in the handler activity's preferences, not this activity's,
            // because isPermanentlyDenied reads the same store through eventHandler.getActivity().
            if (activity != null) {
                long last_update = getLastUpdateTime(activity);

                SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
                prefs.edit().putLong("WAS_REQUESTED_PERM_T_" + permission, last_update).apply();
            }

            if (granted) {
                finish();
                return;
            }

            // Because of short-circuit evaluation, retryCount is increased only when a rationale
            // may be shown. The first such denial gives 1 < 2 and asks again, the second gives 2
            // and finishes, so at most two requests are made.
            boolean bShouldAskAgain = (shouldShowRequestPermissionRationale(permission)
                                     && ++retryCount < 2);

            // Not cancelable, so the only way out is OK, which always either asks again or
            // finishes.
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (bShouldAskAgain) {
                            String[] perms = { permission };
                            requestPermissions(perms, 101);
                        } else {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }


    private static long getLastUpdateTime(Context context) {
        // Falls back to 1 because a missing preference reads as 0; a stored value then never
        // equals the default, so an unrequested permission never counts as requested.
        long last_update = 1; // != 0!
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            last_update = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) { /* unused */ }

        return last_update;
    }


    private final IMFTSensorEventHandler eventHandler;
    private final String permission;

    PermissionChecker(IMFTSensorEventHandler handler, String permission) {
        eventHandler = handler;
        this.permission = permission;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // android runtime permission checking
    ////////////////////////////////////////////////////////////////////////////////////////////////

    void launchPermissionActivity(String title, String msg) {
        android.app.Activity activity = eventHandler.getActivity();
        if (activity == null || ! needsPermission()) {
            return;
        }

        Intent intent = new Intent(activity, Activity.class);
        intent.putExtra("at.solmelin.mft.sensor.EXTRA_PERMISSION", permission);
        intent.putExtra("at.solmelin.mft.sensor.EXTRA_DLG_TITLE", title);
        intent.putExtra("at.solmelin.mft.sensor.EXTRA_DLG_MSG", msg);

        // we need a WeakReference here for memory cleanup
        Activity.handlerRef = new WeakReference<>(eventHandler);
        // handlerRef is set before the start so that the new activity finds the handler. Each
        // launch replaces the reference from an earlier one.
        activity.startActivity(intent);
    }

    boolean needsPermission() {
        android.app.Activity activity = eventHandler.getActivity();
        // False below API 23 (M), where permissions are granted at install time, and also when
        // there is no activity or no permission name.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity != null && permission != null &&
                activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED);
    }

    boolean isPermanentlyDenied() {
        android.app.Activity activity = eventHandler.getActivity();
        if (activity == null) {
            return false;
        }

        long last_update = getLastUpdateTime(activity);
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        long stored_update = prefs.getLong("WAS_REQUESTED_PERM_T_" + permission, 0);

        // for every new version reset our permission assumption
        boolean bWasRequested = (stored_update == last_update);

        // Android stops offering a rationale both before the first request and after the user
        // chose not to be asked again. The stored request time tells these two cases apart.
        boolean bPermanentlyDenied = (
                needsPermission()
                && bWasRequested
                && !activity.shouldShowRequestPermissionRationale(permission));

        return bPermanentlyDenied;
    }
}
