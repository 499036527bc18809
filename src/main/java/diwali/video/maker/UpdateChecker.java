/*
 * Decides at app start whether the user must update before the splash screen moves on.
 * checkForUpdate copies the JSON stored under "update" into separate preference keys. If the
 * stored version is above 3, it either asks the Play in-app update manager or shows its own
 * dialog. Otherwise it lets the splash screen continue. With the manager, this object receives the
 * manager's callbacks, and onSuccess routes to a snackbar, a dialog or the update flow. Every path
 * uses the activity field, which checkForUpdate must set before anything else runs.
 */
package diwali.video.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import diwali.video.maker.activity.DVM_SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the success, complete and failure listener of the update-info task, so one
 * instance carries both the request and its answer.
 */
public class UpdateChecker implements OnSuccessListener<AppUpdateInfo>, OnCompleteListener<AppUpdateInfo>, OnFailureListener {
    private AppUpdateManager updateManager;
    private Activity activity;
    private Dialog dialog;

    /**
     * Called only from checkForUpdate, after the activity field is set, because the factory needs
     * it. Each getAppUpdateInfo call returns a task, and this object is attached to all three
     * outcomes.
     */
    private void initUpdateManager() {
        updateManager = AppUpdateManagerFactory.create(activity);
        updateManager.getAppUpdateInfo();
        updateManager.getAppUpdateInfo().addOnSuccessListener(this);
        updateManager.getAppUpdateInfo().addOnCompleteListener(this);
        updateManager.getAppUpdateInfo().addOnFailureListener(this);
    }

    /**
     * The context is cast to DVM_SplashActivity, so passing any other kind of context throws
     * ClassCastException.
     */
    public static void refreshSplash(Context context) {
        ((DVM_SplashActivity) context).setReturnToLauncher();
    }

    /**
     * Compared against the store's available version code in onSuccess.
     */
    private int minVersion = 3;

    /**
     * The url argument means the store page when it equals this app's package name; any other
     * value is treated as a web address and the button reads "Open". With cancel hidden and
     * cancelling off, only the update button dismisses the dialog.
     */
    private void showUpdateDialog(final Context context, String updateMsg, final String url) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.layout_updateapp_dialog);
        dialog.setCancelable(false);
        // Window adjustments are wrapped so a failure there still lets the text be set and the
        // dialog be shown.
        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Full width and wrap-content height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) dialog.findViewById(R.id.txtDescription)).setText(updateMsg);
        if (!url.equals(context.getPackageName())) {
            ((Button) dialog.findViewById(R.id.btnupdate)).setText("Open");
        }
        ((Button) dialog.findViewById(R.id.btncancel)).setVisibility(View.GONE);
        ((Button) dialog.findViewById(R.id.btnupdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url.equals(context.getPackageName())) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=" + url));
                    // The store link is opened only if some activity
                    // can handle it.
                    if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                        context.startActivity(intent);
                    }
                } else {
                    Uri uri = Uri.parse(url);
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        uri = Uri.parse("http://" + url);
                    }
                    Intent intent2 = new Intent("android.intent.action.VIEW", uri);
                    context.startActivity(intent2);
                }
                dialog.dismiss();
                try {
                    dialog.dismiss();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        // An exception from show is printed and the dialog simply stays hidden.
        try {
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The flow is started with request code 102, which comes back in the activity's result
     * callback. It runs on a newly created thread rather than the calling one.
     */
    private void startUpdateFlow(final AppUpdateInfo info, final int updateType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateChecker.this.updateManager.startUpdateFlowForResult(info, updateType, UpdateChecker.this.activity, 102);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The bar is attached to the splash layout view, so it only appears while that view is on
     * screen. Restart calls completeUpdate on the same manager.
     */
    private void showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the bar until Restart is tapped.
        Snackbar indefinite = Snackbar.make(activity.findViewById(R.id.splashScreenMainLayout), R.string.update_successfully_msg, Snackbar.LENGTH_INDEFINITE);
        indefinite.setAction(R.string.restart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateChecker.this.updateManager.completeUpdate();
            }
        });
        indefinite.setActionTextColor(activity.getResources().getColor(R.color.snackbarActionColor));
        indefinite.show();
    }

    /**
     * If the stored text is missing or is not a JSON object with all three keys, the JSONException
     * is printed and values copied on an earlier run stay in use. For example, a stored version of
     * 5 is copied and 3 < 5 selects the update branch.
     */
    public void checkForUpdate(Activity activity) {
        this.activity = activity;
        final SharedPreferences prefrences = activity.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefrences.edit();
        String updateJson = prefrences.getString("update", "");
        try {
            JSONObject updateObject = new JSONObject(updateJson);
            long version = updateObject.getLong("version");
            String updateMsg = updateObject.getString("update_msg");
            String redirectLink = updateObject.getString("redirect_link");
            edit.putLong("version", version);
            edit.putString("update_msg", updateMsg);
            edit.putString("redirect_link", redirectLink);
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A version of 3 or below, or none stored (default 0), lets the splash continue. A
        // google_key other than 0 or 1 shows nothing and never calls refreshSplash.
        if (3 < prefrences.getLong("version", 0L)) {
            // google_key 0: Play in-app update, 1: own dialog with the stored redirect link
            if (prefrences.getLong("google_key", 0L) == 0) {
                initUpdateManager();
            } else if (prefrences.getLong("google_key", 0L) == 1) {
                // Posted to the UI thread because a Dialog must be created and shown there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateChecker.this.showUpdateDialog(activity, prefrences.getString("update_msg", ""), prefrences.getString("redirect_link", ""));
                    }
                });
            }
        } else {
            refreshSplash(activity);
        }
    }

    /**
     * Replaces the dialog field each call, and the key listener keeps the dialog open. The update
     * button closes it and starts the flow with type 0.
     */
    public void showForcedUpdateDialog(Context context, String str, final AppUpdateInfo appUpdateInfo) {
        this.dialog = new Dialog(context, R.style.ThemeWithCorners);
        this.dialog.setContentView(R.layout.layout_updateapp_dialog);
        this.dialog.setCancelable(false);
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Back is forwarded to the activity; returning true consumes every
                // key, so keys never close the dialog.
                if (i == KeyEvent.KEYCODE_BACK) {
                    UpdateChecker.this.activity.onBackPressed();
                }
                return true;
            }
        });
        ((Button) this.dialog.findViewById(R.id.btncancel)).setVisibility(View.GONE);
        ((Button) this.dialog.findViewById(R.id.btnupdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateChecker.this.dialog.dismiss();
                UpdateChecker.this.startUpdateFlow(appUpdateInfo, 0);
            }
        });
        // No dialog is shown for an activity that is finishing, which avoids attaching a window to
        // a closing screen.
        if (this.activity.isFinishing() || this.dialog.isShowing()) {
            return;
        }
        this.dialog.show();
    }

    // Without the store's answer (no store, offline) the splash carries on as with no update.
    @Override
    public void onFailure(Exception exc) {
        refreshSplash(this.activity);
    }

    /**
     * Left empty; success and failure are handled in their own callbacks.
     */
    @Override
    public void onComplete(@NonNull Task<AppUpdateInfo> task) {
    }

    /**
     * Routing by the numbers the manager reports: availability 3 restarts the flow, and install
     * status 11 shows the restart snackbar. Availability 2 compares the available version code,
     * while availability 1 continues the splash; any other value does nothing.
     */
    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() != 3) {
            if (appUpdateInfo.installStatus() == 11) {
                showUpdateSnackbar();
            } else if (appUpdateInfo.updateAvailability() != 2) {
                if (appUpdateInfo.updateAvailability() == 1) {
                    refreshSplash(this.activity);
                }
            } else {
                try {
                    // For example, an available code of 7 passes both checks (7 > 3) and shows the
                    // forced dialog, while a code of 3 starts the flow directly.
                    if (appUpdateInfo.availableVersionCode() > this.minVersion && appUpdateInfo.availableVersionCode() > 3) {
                        showForcedUpdateDialog(this.activity, "Update App", appUpdateInfo);
                    } else {
                        startUpdateFlow(appUpdateInfo, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startUpdateFlow(appUpdateInfo, 0);
                }
            }
        } else {
            startUpdateFlow(appUpdateInfo, 0);
        }
    }
}
