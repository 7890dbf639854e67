/*
 * Wraps an activity-result launcher that is registered in the constructor and delivers to a
 * callback that can be replaced. launch can swap the callback for one call. Each delivered result
 * sets MainActivity.returnedFromChild before the callback runs. A separate permission launcher
 * exists only after registerPermissionLauncher; it answers a one-shot ValueCallback with 1 or 0.
 */
package net.belvavio.browser;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public class ResultLauncher<Input, Result> {
    private final ActivityResultLauncher<Input> launcher;
    private ResultCallback<Result> callback;
    private ActivityResultLauncher<String> stringLauncher;
    private ValueCallback<Integer> permissionCallback;
    public interface ResultCallback<O> {
        void onResult(O result);
    }
    public static boolean hasStoragePermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }
    public static ResultLauncher<Intent, ActivityResult> forActivityIntent(ActivityResultCaller registry) {
        return ResultLauncher.create(registry, new ActivityResultContracts.StartActivityForResult());
    }
    public static  <Input, Result> ResultLauncher<Input, Result> create(ActivityResultCaller registry, ActivityResultContract<Input, Result> contract) {
        return create(registry, contract, null);
    }
    public static <Input, Result> ResultLauncher<Input, Result> create(ActivityResultCaller registry, ActivityResultContract<Input, Result> contract, ResultCallback<Result> callback) {
        return new ResultLauncher<>(registry, contract, callback);
    }
    private ResultLauncher(ActivityResultCaller registry, ActivityResultContract<Input, Result> contract, ResultCallback<Result> callback) {
        this.callback = callback;
        // Registration happens at construction, so create must be called while the caller may
        // still register, before it is started.
        launcher = registry.registerForActivityResult(contract, this::notifyResult);
    }
    /**
     * With no callback set, the result is dropped and the return flag stays unchanged.
     */
    private void notifyResult(Result result) {
        if (callback != null) {
            MainActivity.returnedFromChild = true;
            callback.onResult(result);
        }
    }
    public ValueCallback<Integer> getPermissionCallback() {
        return permissionCallback;
    }
    /**
     * A null callback keeps the one already set, so one callback can serve repeated launches.
     */
    public void launch(Input input, ResultCallback<Result> callback) {
        if (callback != null) {
            this.callback = callback;
        }
        launcher.launch(input);
    }
    public void launchPermission(String perStr) {
        // Requires registerPermissionLauncher first; otherwise stringLauncher is still null.
        stringLauncher.launch(perStr);
    }
    public void setPermissionCallback(ValueCallback<Integer> callback) {
        this.permissionCallback = callback;
    }
    public void setCallback(ResultCallback<Result> callback) {
        this.callback = callback;
    }
    public void registerPermissionLauncher(ComponentActivity activity) {
        // A grant sends 1; a denial sends 0 and shows a message. The callback is then cleared, so
        // each request is answered once and later results with no callback are ignored.
        stringLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            ValueCallback<Integer> callback = getPermissionCallback();
            if (callback != null) {
                if (granted) callback.onReceiveValue(1);
                else {
                    callback.onReceiveValue(0);
                    MainActivity.sessionStore.showMessage(2131886120);
                }
                setPermissionCallback(null);
            }
        });
    }
}
