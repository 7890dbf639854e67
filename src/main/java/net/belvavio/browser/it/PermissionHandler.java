package net.belvavio.browser.it;

import app.ui2.DialogItemView;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/**
 * Collects the resources of a {@link PermissionRequest} and grants them once every
 * requested resource has been accounted for, or denies the request when none remain.
 */
class PermissionHandler {
    private final MainActivity activity;
    private final ArrayList<String> grantedPermissions;
    private final PermissionRequest request;
    private int pendingCount;

    /**
     * @param activity activity used for permission dialogs and request callbacks
     * @param request PermissionRequest to grant/deny
     */
    protected PermissionHandler(MainActivity activity, PermissionRequest request) {
        this.activity = activity;
        this.grantedPermissions = new ArrayList<>();
        this.request = request;
        this.pendingCount = request.getResources().length;
    }

    private void showAudioRationale(String resource) {
        String message = activity.getString(R.string.ad_rn_msg, request.getOrigin().toString());
        DialogItemView dialog = new DialogItemView(activity, message);
        dialog.setClickListeners(v -> {
            dialog.dismiss();
            requestPermission(resource, Manifest.permission.RECORD_AUDIO);
        }, v -> {
            dialog.dismiss();
            pendingCount--;
            resolveRequest();
        });
        dialog.setTitle(activity.getString(R.string.ad_rn_title));
        dialog.setMessage(message);
        dialog.setFirstButtonTextRes(R.string.app_permit);
        dialog.setSecondButtonTextRes(R.string.str_cancel);
        dialog.show();
    }

    private void resolveRequest() {
        if (request == null || pendingCount != grantedPermissions.size()) return;
        if (pendingCount > 0) {
            String[] possible = grantedPermissions.toArray(new String[0]);
            request.grant(possible);
        } else {
            request.deny();
        }
    }

    private void requestPermission(String resource, String permission) {
        activity.activityResultLauncher.setPermissionCallback(result -> {
            if (result == 1) grantedPermissions.add(resource);
            else pendingCount--;
            resolveRequest();
        });
        activity.activityResultLauncher.launchPermission(permission);
    }

    private void showCameraRationale(String resource) {
        String message = activity.getString(R.string.ad_rn2_msg, request.getOrigin().toString());
        DialogItemView dialog = new DialogItemView(activity, message);
        dialog.setClickListeners(v -> {
            dialog.dismiss();
            requestPermission(resource, Manifest.permission.CAMERA);
        }, v -> {
            dialog.dismiss();
            pendingCount--;
            resolveRequest();
        });
        dialog.setTitle(activity.getString(R.string.ad_rn2_title));
        dialog.setMessage(message);
        dialog.setFirstButtonTextRes(R.string.app_permit);
        dialog.setSecondButtonTextRes(R.string.str_cancel);
        dialog.show();
    }

    /**
     * Checks and (if needed) requests audio recording permission for {@code resource}.
     * <p>
     * If permission is already granted, adds {@code resource} to {@link #grantedPermissions}
     * and calls {@link #resolveRequest}. Otherwise shows a rationale dialog or directly
     * requests the permission from the host activity.
     *
     * @param resource resource to grant or drop
     */
    protected void handleAudioPermission(String resource) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                showAudioRationale(resource);
            } else {
                requestPermission(resource, Manifest.permission.RECORD_AUDIO);
            }
        } else {
            grantedPermissions.add(resource);
            resolveRequest();
        }
    }

    /**
     * Adds {@code resource} to the granted list without a permission dialog.
     *
     * @param resource the resource string to allow
     */
    protected void allowResource(String resource){
        this.grantedPermissions.add(resource);
        resolveRequest();
    }

    /**
     * Drops {@code resource} from the request without a permission dialog.
     *
     * @param resource the resource string
     */
    protected void denyResource(String resource){
        pendingCount--;
        resolveRequest();
    }

    /**
     * Shows the rationale dialog for camera access.
     *
     * @param resource resource to grant or drop
     */
    protected void requestCamera(String resource){
        showCameraRationale(resource);
    }
}
