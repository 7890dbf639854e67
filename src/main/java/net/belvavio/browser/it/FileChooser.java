/*
 * Offers a sheet of file sources for a web page's file input and delivers the chosen URIs to a
 * WebView callback. A caller constructs it with the callback, then calls showChooserDialog. Each
 * sheet item launches a picker, a camera capture or a permission request through the activity's
 * result launcher, and the result returns through launchIntent to onPickerResult. The pending
 * callback and the captured-file list are static and shared by every instance, while the capture
 * URI is held on the instance between launch and result.
 */
package net.belvavio.browser.it;

import app.ui2.DialogItemView;
import app.ui2.ToolbarPanel;

import app.shared.LocaleUtils;

import net.belvavio.browser.R;
import net.belvavio.browser.ResultLauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.MainActivity;

public class FileChooser {
    private final MainActivity activity;
    /**
     * Pending callback for the current request; it is set to null after each answer, so the same
     * callback is not answered twice.
     */
    public static ValueCallback<Uri[]> fileCallback;
    /**
     * Files offered by the paste item; this class only reads them.
     */
    public static File[] capturedFiles;

    public FileChooser(ValueCallback<Uri[]> callback) {
        activity = MainActivity.getInstance();
        // A request still waiting is answered with null before the new one replaces it, so the
        // earlier caller still receives a value.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
    }

    /**
     * Output URI of a camera capture; when it is non-null, the next result is treated as a capture
     * rather than a picker selection.
     */
    private Uri uri = null;

    private void sendCapturedFiles(boolean multiple) {
        if (capturedFiles != null && capturedFiles.length > 0 && fileCallback != null) {
            // With multiple false only the first captured file is sent. A file that no longer
            // exists leaves a null entry at its position in the array.
            Uri[] uris = new Uri[multiple ? capturedFiles.length : 1];
            for (int j = 0; j < uris.length; j++)
                if (capturedFiles[j].exists())
                    uris[j] = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", capturedFiles[j]);
            fileCallback.onReceiveValue(uris);
        }
        // Cleared even when nothing was sent, which ends the request.
        fileCallback = null;
    }

    private void requestCameraPermission(ValueCallback<Integer> callback) {
        // The callback receives 1 at once when the camera permission is already granted. Otherwise
        // a dialog asks first, and its cancel button only dismisses it without invoking the
        // callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            callback.onReceiveValue(1);
        else {
            DialogItemView builder = new DialogItemView(activity, R.string.cameraPermissionDesc);
            builder.setClickListeners(v -> {
                        builder.dismiss();
                        // The callback is registered on the launcher before the request starts, so
                        // the permission result can reach it.
                        activity.activityResultLauncher.setPermissionCallback(callback);
                        activity.activityResultLauncher.launchPermission(Manifest.permission.CAMERA);
                    },
                    v -> builder.dismiss());
            builder.setMessageRes(R.string.permissionCamera);
            builder.setSecondButtonTextRes(R.string.cancel);
            builder.setFirstButtonTextRes(R.string.btn_continue);
            builder.show();
        }
    }

    private String createTimestamp() {
        // Two-digit year, month and day, an underscore, then hours, minutes and seconds, used as
        // the temp file name prefix.
        SimpleDateFormat timeStamp = new SimpleDateFormat("yyMMdd_HHmmss", LocaleUtils.defaultLocale);
        return timeStamp.format(new Date());
    }

    private void launchIntent(Intent intent) {
        activity.activityResultLauncher.launch(intent, result -> {
            // A cancelled or failed launch clears the capture URI, so onPickerResult does not
            // report a file that was never written; only an OK result passes its data on.
            if (result.getResultCode() != Activity.RESULT_OK) uri = null;
            onPickerResult(result.getResultCode() == Activity.RESULT_OK ? result.getData() : null);
        });
    }

    private void captureMedia(String action, String extension, String storageType) throws IOException {
        Intent intent = new Intent(action);
        // When no app handles the capture action, nothing is launched and the callback stays
        // pending.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File capturedFile = File.createTempFile(createTimestamp(), extension, activity.getExternalFilesDir(storageType));
            capturedFile.deleteOnExit();
            // From Android N a file URI passed to another app throws FileUriExposedException, so a
            // content URI from the app's provider is used. Older versions use the file URI with
            // read and write grants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", capturedFile);
            } else {
                uri = Uri.fromFile(capturedFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The camera app writes into this URI, and onPickerResult answers with it because uri
            // is now set.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            launchIntent(intent);
        }
    }

    private void launchPicker(Intent intent, String[] mime, boolean multiple) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (mime != null) {
            if (mime.length > 0 && mime[0].isEmpty())
                intent.putExtra(Intent.EXTRA_MIME_TYPES, "*/*");
            else
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mime);
        }
        launchIntent(intent);
    }

    private void onPickerResult(Intent result) {
        Uri[] results = null;
        // Picker path: a multi-select result arrives as ClipData with one URI per item; otherwise
        // the platform parser extracts the URI from the result data.
        if (result != null && fileCallback != null && uri == null) {
            ClipData clipData;
            clipData = result.getClipData();

            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri item = clipData.getItemAt(i).getUri();
                    results[i] = item;
                }
            } else
                results = WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, result);

        } else if (uri != null && fileCallback != null) {
            // Capture path: the prepared output URI is the whole answer.
            results = new Uri[]{uri};
        }

        // Whatever was gathered, possibly null for a cancel, is delivered. Both fields are then
        // reset so the next request starts clean.
        if (fileCallback != null)
            fileCallback.onReceiveValue(results);
        fileCallback = null;
        uri = null;
    }

    public static void requestStoragePermission(Context context, ResultLauncher<Intent, ActivityResult> launcher, ValueCallback<Integer> callback) {
        // Works like requestCameraPermission but for storage, and takes the context and launcher
        // as arguments so it can run without an instance.
        if (ResultLauncher.hasStoragePermission(context))
            callback.onReceiveValue(1);
        else {
            String message = context.getString(R.string.permissionStorage, context.getString(R.string.useDownload), context.getString(R.string.sec_tag), context.getString(R.string.act_url));
            DialogItemView builder = new DialogItemView(context, message);
            builder.setClickListeners(v -> {
                        builder.dismiss();
                        launcher.setPermissionCallback(callback);
                        launcher.launchPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    },
                    v -> builder.dismiss());
            builder.setMessageRes(R.string.useDownload);
            builder.setSecondButtonTextRes(R.string.cancel);
            builder.setFirstButtonTextRes(R.string.btn_continue);
            builder.show();
        }
    }

    @SuppressLint("NewApi")
    public void showChooserDialog(String[] mime, boolean multiple) {
        boolean image = true;
        boolean video = true;
        boolean audio = true;
        boolean etc = true;

        // Without any non-empty type every source is offered
        if (mime != null) {
            for (String type : mime) {
                if (!TextUtils.isEmpty(type)) {
                    image = false;
                    video = false;
                    audio = false;
                    etc = false;
                    for (int i = 0; i < mime.length; i++) {
                        if (!mime[i].contains("/"))
                            try {
                                String tmp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime[i].replace(".", ""));
                                if (tmp != null) mime[i] = tmp;
                            } catch (Exception ignore) {
                            }
                        // An empty or wildcard entry turns every source on and ends the pass
                        // early.
                        if (mime[i].isEmpty() || mime[i].equals("*/*")) {
                            image = true;
                            video = true;
                            audio = true;
                            etc = true;
                            break;
                        } else if (mime[i].startsWith("image/")) {
                            image = true;
                        } else if (mime[i].startsWith("video/")) {
                            video = true;
                        } else if (mime[i].startsWith("audio/")) {
                            audio = true;
                        } else {
                            etc = true;
                        }
                    }
                    break;
                }
            }
        }

        ToolbarPanel sheet = new ToolbarPanel(activity);
        sheet.setTitleRes(R.string.fileChooserTitle);
        sheet.setTitleMaxLines(1);
        sheet.setTitleTextSize(15);

        // The gallery item picks from the images collection when images are allowed, otherwise
        // from videos, otherwise from audio.
        if (image || video || audio) {
            boolean pickImage = image;
            boolean pickVideo = video;
            View.OnClickListener onClickListener = view -> {
                sheet.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK,
                        pickImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                                pickVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                launchPicker(intent, mime, multiple);
            };
            sheet.addTextItemRes(R.string.photos).setOnClickListener(onClickListener);
        }


        // The camera and video items need the camera permission. A value of 1 launches the
        // capture, and any other value cancels the sheet. An IOException from creating the temp
        // file is swallowed after the sheet is dismissed.
        if (image) {
            View.OnClickListener onClickListener = view ->
                    requestCameraPermission(value -> {
                        if (value == 1) {
                            sheet.dismiss();
                            try {
                                captureMedia(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", Environment.DIRECTORY_PICTURES);
                            } catch (IOException ignore) {
                            }
                        } else
                            sheet.cancel();
                    });
            sheet.addTextItemRes(R.string.camera).setOnClickListener(onClickListener);
        }

        if (video) {
            View.OnClickListener onClickListener = view ->
                    requestCameraPermission(value -> {
                        if (value == 1) {
                            sheet.dismiss();
                            try {
                                captureMedia(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", Environment.DIRECTORY_MOVIES);
                            } catch (IOException ignore) {
                            }
                        } else
                            sheet.cancel();
                    });
            sheet.addTextItemRes(R.string.videos).setOnClickListener(onClickListener);
        }
        if (etc) {
            View.OnClickListener onClickListener = view -> {
                sheet.dismiss();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                launchPicker(intent, mime, multiple);
            };
            sheet.addTextItemRes(R.string.actionDocumentsUi).setOnClickListener(onClickListener);
        }

        // The storage item is always shown. From Android R it tries an implicit pick action chosen
        // by multiple and falls back to ACTION_OPEN_DOCUMENT if that launch throws. If the
        // fallback has no handler, a not-found message is shown.
        View.OnClickListener onClickListener = view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                sheet.dismiss();
                try {
                    Intent intent = new Intent("com.sec.android.app.myfiles." + (multiple ? "PICK_DATA_MULTIPLE" : "PICK_DATA"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    launchPicker(intent, mime, multiple);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    try {
                        launchPicker(intent, mime, multiple);
                    } catch (ActivityNotFoundException e1) {
                        MainActivity.sessionStore.showMessage(activity.getString(R.string.fileNotFound, ""));
                    }
                }
            } else {
                // Below R the storage permission comes first; once it is granted, LockerActivity
                // opens with the upload extra set.
                ValueCallback<Integer> valueCallback = pResult -> {
                    if (pResult == 1) {
                        sheet.dismiss();
                        Intent intent = new Intent(activity, LockerActivity.class);
                        intent.putExtra("upload", true);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                        if (mime == null)
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, "/*");
                        launchPicker(intent, mime, multiple);
                    } else
                        sheet.cancel();
                };

                FileChooser.requestStoragePermission(activity, activity.activityResultLauncher, valueCallback);
            }
        };
        sheet.addTextItemRes(R.string.sdcard).setOnClickListener(onClickListener);

        // The paste item appears only when captured files exist, and it sends them straight to the
        // callback without launching anything.
        if (capturedFiles != null && capturedFiles.length > 0) {
            View.OnClickListener onClickLister = view -> {
                sheet.dismiss();
                sendCapturedFiles(multiple);
            };
            sheet.addTextItemRes(android.R.string.paste).setOnClickListener(onClickLister);
        }

        // Cancelling the sheet answers the callback with null.
        sheet.setOnCancelListener(() -> {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        });
        sheet.show();
    }
}
