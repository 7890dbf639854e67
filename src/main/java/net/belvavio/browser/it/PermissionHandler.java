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
        dialog.setButtons(v -> {
            dialog.close();
            requestPermission(resource, Manifest.permission.RECORD_AUDIO);
        }, v -> {
            dialog.close();
            pendingCount--;
            resolveRequest();
        });
        dialog.setHeading(R.string.ad_rn_title);
        dialog.setPositiveLabel(R.string.app_permit);
        dialog.setNegativeLabel(R.string.str_cancel);
        dialog.open();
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
        activity.permissionRequester.setCallback(result -> {
            if (result == 1) grantedPermissions.add(resource);
            else pendingCount--;
            resolveRequest();
        });
        activity.permissionRequester.request(permission);
    }

    private void showCameraRationale(String resource) {
        String message = activity.getString(R.string.ad_rn2_msg, request.getOrigin().toString());
        DialogItemView dialog = new DialogItemView(activity, message);
        dialog.setButtons(v -> {
            dialog.close();
            requestPermission(resource, Manifest.permission.CAMERA);
        }, v -> {
            dialog.close();
            pendingCount--;
            resolveRequest();
        });
        dialog.setHeading(R.string.ad_rn2_title);
        dialog.setPositiveLabel(R.string.app_permit);
        dialog.setNegativeLabel(R.string.str_cancel);
        dialog.open();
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
