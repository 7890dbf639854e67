/*
 * Lets the user browse the device's images grouped by MediaStore bucket, pick one or several, and
 * then return them to the caller as content URIs, share them with another app, open one in an
 * image-edit fragment, pass them to TextEditorActivity, or take a new photo. onCreate reads the
 * intent extras, builds the grid and fills it with one entry per bucket through loadFolders.
 * Tapping a bucket calls showFolderImages, which loads that bucket's images on AppExecutors and
 * refreshes the grid through refreshHandler on the main thread. viewMode records which grid is
 * shown (1 for buckets, 2 for images) so onBackPressed can step back. Selected items are matched
 * by folder and index. Camera and text-editor results come back through launchForResult with codes
 * 200 and 210 and reload the bucket list.
 */
package net.belvavio.browser;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import c.a.a.l;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.belvavio.browser.adapter.ShareTargetAdapter;
import net.belvavio.browser.adapter.FullscreenImageAdapter;
import net.belvavio.browser.adapter.ImageGridAdapter;
import net.belvavio.browser.model.ShareTarget;
import net.belvavio.browser.model.MediaItem;
import net.belvavio.browser.fragment.ImageEditFragment;
import net.belvavio.browser.executor.AppExecutors;
import net.belvavio.browser.utils.ViewUtils;
import net.belvavio.browser.widget.ViewPagerFixed;
import net.belvavio.browser.widget.PermissionDialog;

public class UploadActivity extends FragmentActivity {
    private ImageGridAdapter adapter;
    private GridView gridView;
    private LinearLayout editButton;
    private LinearLayout cameraButton;
    /**
     * The item that started the current single-mode selection; toggleSelection compares later taps
     * against its folder and index.
     */
    private MediaItem lastSelectedItem;
    /**
     * Handed to MediaItem.loadThumbnail and FullscreenImageAdapter; set in onCreate from
     * c.a.a.e.x(this), so both need onCreate to have run first.
     */
    private l imageManager;
    /**
     * From the "multiple" intent extra; false means at most one item can be selected at a time.
     */
    private boolean multipleMode;
    /**
     * 0 until the first loadFolders call, 1 while buckets are listed, 2 while one bucket's images
     * are listed.
     */
    private int viewMode = 0;
    /**
     * Holds one permission request at a time; a new request overwrites it, and onPermissionResult
     * clears it after delivering 1 (granted) or 0 (denied).
     */
    private LayoutCallback pendingPermissionCallback;
    private boolean resumeEditPending = false;
    /**
     * Projection holding only the file-path column, shared by the bucket and image queries.
     */
    private final String[] dataColumns = { MediaStore.Images.Media.DATA };
    /**
     * First set to the DCIM/Camera directory and then to the photo file inside it; onCameraResult
     * reads it for request code 200, so it must still point at the photo when the camera returns.
     */
    private File cameraFile;
    private ViewPagerFixed fullscreenPager;
    private final ActivityResultHelper<Intent, ActivityResult> resultLauncher = ActivityResultHelper.create(this);
    public UploadActivity(){
        ViewUtils.register(this);
    }
    /**
     * Runs the share intent on the main looper, because sendShareIntent builds it on an executor
     * thread.
     */
    private final Handler intentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent shareIntent = (Intent) msg.obj;
            startActivity(shareIntent);
        }
    };
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        // Walks only the visible positions, e.g. first 6 and count 9 gives 6 to 14, and skips
        // items already loaded so each thumbnail is requested once.
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load thumbnails only for the rows that are on screen
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                MediaItem item = adapter.getItem(i);
                if (!item.isLoaded()) item.loadThumbnail(imageManager, new File(item.getPath()), adapter);
            }
        }
    };
    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Lets loadBucketImages, which runs on an executor, ask for adapter refreshes that then run on
     * the main thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Takes a snapshot of the current selection when the dialog opens; a later tap uses that list
     * even if the grid changes. With nothing selected, it only shows a hint.
     */
    private void showShareDialog(Context context) {
        final ArrayList<MediaItem> items = adapter.getSelectedItems();
        if (items.size() == 0) {
            MainActivity.instance.showMessage(getString(R.string.share_image_text));
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        if (MainActivity.typeface != null) {
            TextView title = dialog.findViewById(R.id.title);
            title.setTypeface(MainActivity.typeface);
        }
        dialog.setCancelable(true);
        ListView listView = dialog.findViewById(R.id.shareList);
        final ShareTargetAdapter shareTargetAdapter = new ShareTargetAdapter(context);
        listView.setAdapter(shareTargetAdapter);
        // Each tap builds a send intent aimed at the tapped app's package and grants it read
        // access to the URIs; building the URIs touches files, so it runs on the executor.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            final Intent intent = new Intent();
            intent.setAction(items.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(shareTargetAdapter.getItem(i).getPackageName());
            AppExecutors.executor.execute(() -> sendShareIntent(items, context, intent, dialog));
        });
        // The same action/type pair as the tap intent, so only apps able to receive that many
        // images are listed: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more.
        Intent intent = new Intent();
        intent.setAction(items.size()==1?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        PackageManager packageManager = getPackageManager();
        for (ResolveInfo resolver : list) {
            ShareTarget target = new ShareTarget();
            target.setLabel(resolver.loadLabel(packageManager).toString());
            target.setIcon(resolver.loadIcon(packageManager));
            target.setPackageName(resolver.activityInfo.packageName);
            shareTargetAdapter.addItem(target);
        }
        shareTargetAdapter.notifyDataSetChanged();
        dialog.show();
    }
    /**
     * Calls back with 1 at once if CAMERA is already granted. On API 23+ it either asks the system
     * directly or, when a rationale should be shown, first shows PermissionDialog, whose confirm
     * button makes the same request.
     */
    private void requestCameraPermission(LayoutCallback callback) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                pendingPermissionCallback = callback;
                permissionLauncher.launch(Manifest.permission.CAMERA);
            } else {
                PermissionDialog dialog = new PermissionDialog(this, getString(R.string.camera_permission));
                dialog.setOnPositiveClickListener(v -> onPermissionDialogConfirm(dialog, callback, v));
                dialog.setTitleText(getString(R.string.camera_permission_title));
                dialog.setPositiveText(getString(R.string.permit));
                dialog.show();
            }
        }
    }

    private void resetSelection() {
        adapter.reset();
        adapter.notifyDataSetChanged();
    }

    private void openEditFragment(String path) {
        Fragment editFragment = createEditFragment(path);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.editView, editFragment, "u:10");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private Uri getMediaUri(Context context, File source, String mediaType) {
        String sourcePath = source.getAbsolutePath();
        Uri rawUri = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.Media.DATA+"=? ", new String[]{sourcePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            rawUri = Uri.withAppendedPath(Uri.parse("content://media/external/"+mediaType+"/media"), id + "");
        } else if (source.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, sourcePath);
            rawUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Closed on every branch, whether the row was found or inserted.
        if (cursor != null) cursor.close();
        return rawUri;
    }

    /**
     * Switches the grid to image mode: a tap toggles selection, a long press opens the fullscreen
     * pager. Loading runs off the main thread.
     */
    private void showFolderImages(String folderName) {
        viewMode = 2;
        gridView.setOnItemClickListener(this::onGridItemClick);
        gridView.setOnItemLongClickListener(this::onGridItemLongClick);
        AppExecutors.executor.execute(() -> loadBucketImages(folderName));
    }
    /**
     * trans also rewires the grid for bucket browsing; onCreate passes false because it sets its
     * own column count and click listener. The query runs on the calling thread.
     */
    private void loadFolders(boolean trans) {
        viewMode = 1;
        if (trans) {
            gridView.setNumColumns(2);
            gridView.setOnItemLongClickListener(null);
            gridView.setOnItemClickListener(this::onFolderSelected);
        }

        // One row comes back per image, sorted by bucket name; the set keeps each bucket name to
        // one grid entry.
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        String sortOrder = projection[0] + " asc ";
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                HashSet<String> buckets = new HashSet<>();
                do {
                    String columnIndex = cursor.getString(cursor.getColumnIndex(projection[0]));
                    if (columnIndex != null && !buckets.contains(columnIndex)) {
                        // Single quotes are doubled so the name stays inside the SQL literal, e.g.
                        // Tom's becomes 'Tom''s'.
                        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +"='"+columnIndex.replace("'","''")+"'";
                        String order = MediaStore.Images.Media.DATE_ADDED + " desc ";
                        Cursor fPath = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, selection, null, order);
                        if (fPath != null) {
                            if (fPath.moveToFirst()) {
                                // The newest image of the bucket represents the folder
                                String path = fPath.getString(fPath.getColumnIndex(dataColumns[0]));
                                if (path == null) {
                                    continue;
                                }
                                MediaItem item = new MediaItem();
                                // The regex strips the last slash and the final segment, e.g.
                                // /sdcard/DCIM/Camera/a.jpg becomes /sdcard/DCIM/Camera.
                                String folder = path.replaceFirst("/.[^/]+$", "");
                                String[] pathParts = path.split("(/)");
                                // Last path segment, i.e. the newest image's file name, which
                                // becomes the entry's name.
                                String bucketName = pathParts[pathParts.length - 1];
                                File file = new File(path);
                                if (file.exists()) {
                                    item.setPath(path);
                                    item.setName(bucketName);
                                    item.setFolder(folder);
                                    // Row count of the per-bucket query, i.e. how many images the
                                    // bucket holds.
                                    item.setCount(fPath.getCount());
                                    item.setBucket(true);
                                    adapter.addItem(item);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            fPath.close();
                        }
                        // Marked as seen only after an entry was tried, so later rows of the same
                        // bucket are skipped.
                        buckets.add(columnIndex);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
    /**
     * The editor gets the image path under the "file" argument key.
     */
    private Fragment createEditFragment(String path) {
        Bundle args = new Bundle();
        Fragment fragment = new ImageEditFragment();
        args.putString("file", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pages through every item in the grid, starting at the long-pressed position without
     * animation.
     */
    private void showFullscreenImage(int position) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fullscreen_imageview);
        dialog.setCancelable(true);
        FullscreenImageAdapter fiAdapter = new FullscreenImageAdapter(this, imageManager, adapter.getItems());
        fullscreenPager = dialog.findViewById(R.id.silderBox);
        fullscreenPager.setAdapter(fiAdapter);
        fullscreenPager.setCurrentItem(position, false);
        dialog.setOnCancelListener(dialog1 -> onFullscreenDismissed(dialog, dialog1));
        dialog.show();
    }

    private void onPermissionDialogConfirm(PermissionDialog dialog, LayoutCallback callback, View view) {
        dialog.dismiss();
        pendingPermissionCallback = callback;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void onGridItemClick(AdapterView<?> adapterView, View i, int position, long l) {
        toggleSelection(position);
    }

    private boolean onGridItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        showFullscreenImage(i);
        return false;
    }

    /**
     * folderName is a full directory path; only its last segment is used as the MediaStore bucket
     * name, e.g. /sdcard/DCIM/Camera queries bucket Camera. Rows come newest first.
     */
    private void loadBucketImages(String folderName) {
        String[] folderParts = folderName.split("(/)");
        String bucketName = folderParts[folderParts.length-1];
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +"='"+bucketName.replace("'","''")+"'";
        String order = MediaStore.Images.Media.DATE_ADDED + " desc ";
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, selection, null, order);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    String path = cursor.getString(cursor.getColumnIndex(dataColumns[0]));
                    if (path == null) {
                        // Inside do-while, continue jumps to the moveToNext test, so rows without
                        // a path are just skipped.
                        continue;
                    }
                    MediaItem item = new MediaItem();
                    String folder = path.replaceFirst("/.[^/]+$", "");
                    String[] pathParts = path.split("(/)");
                    String name = pathParts[pathParts.length-1];
                    String ext = name;
                    // lastIndexOf gives -1 when there is no dot, so dot becomes 0 and the whole
                    // name is kept. photo.jpg gives dot 6 and extension jpg.
                    int dot = ext.lastIndexOf(".")+1;
                    try {
                        ext = ext.substring(dot);
                    } catch (Exception ignore) {
                        ext = "";
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        item.setPath(path);
                        item.setName(name);
                        item.setSize(file.length());
                        item.setExtension(ext);
                        item.setFolder(folder);
                        // count rises only for files that exist, so each index equals the item's
                        // position in this load. The restore loop below and toggleSelection rely
                        // on that.
                        item.setIndex(count);
                        adapter.addItem(item);
                        refreshHandler.sendEmptyMessage(0);
                        count++;
                    }
                } while (cursor.moveToNext());
                // Restore the check state of items already selected in this folder
                for (int i=0; i<adapter.getSelection().size(); i++) {
                    // Selection entries from an earlier visit to this folder are matched by folder
                    // path, and their stored index points at the newly created item, which takes
                    // over the check state.
                    if (adapter.getSelection().get(i).getFolder().equals(folderName)) {
                        adapter.getItem(adapter.getSelection().get(i).getIndex()).setCheckState(adapter.getSelection().get(i).getCheckState());
                    }
                }
                refreshHandler.sendEmptyMessage(0);
            }
            cursor.close();
        }
    }

    /**
     * Leaving the bucket list clears selection state and switches to three columns before loading
     * images.
     */
    private void onFolderSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String folderName = adapter.getItem(i).getFolder();
        resetSelection();
        gridView.setNumColumns(3);
        showFolderImages(folderName);
    }

    private void onFullscreenDismissed(Dialog dialog, DialogInterface dialog1) {
        dialog.dismiss();
        // The pager's adapter is detached once the dialog is gone.
        fullscreenPager.setAdapter(null);
    }

    /**
     * Code 200 is the camera: the new photo is scanned as image/jpeg. Code 210 is the text editor:
     * it only counts when its data carries a true "result" extra. Any other code, a non-OK result,
     * or a missing or false extra does nothing. Otherwise the grid goes back to the two-column
     * bucket list.
     */
    private void onCameraResult(int requestCode, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    MainActivity.instance.scanFile(this, cameraFile.getAbsolutePath(), "image/jpeg");
                    break;
                case 210:
                    Intent intent = result.getData();
                    if (intent == null || !intent.getBooleanExtra("result", false)) return;
                    break;
                default:
                    return;
            }
            resetSelection();
            gridView.setNumColumns(2);
            loadFolders(true);
        }
    }

    /**
     * On denial the callback still receives 0 before the alert is shown.
     */
    private void onPermissionResult(Boolean result) {
        if (result) {
            if (pendingPermissionCallback != null) {
                pendingPermissionCallback.onResult(1);
            }
        } else {
            if (pendingPermissionCallback != null) {
                pendingPermissionCallback.onResult(0);
            }
            MainActivity.instance.showAlert(getString(R.string.permission_notice));
        }
        pendingPermissionCallback = null;
    }

    /**
     * status 1 means permission was granted; any other value does nothing. If the DCIM/Camera
     * directory is missing and cannot be created, it also stops.
     */
    private void takePhoto(View view, int status) {
        if (status == 1) {
            cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/Camera");
            if (!cameraFile.exists()) {
                if (!cameraFile.mkdirs()) return;
            }
            // Names the file from the current time: eight date digits, an underscore, six time
            // digits, then .jpg.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", ViewUtils.locale);
            Date date = new Date();
            cameraFile = new File(cameraFile, dateFormat.format(date)+".jpg");
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName()+".provider", cameraFile);
                List<ResolveInfo> resInfoList = view.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    view.getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            }
            launchForResult(takePictureIntent, 200);
        }
    }

    /**
     * Only paths that are regular files get URIs. The authority is the package name plus
     * ".provider", the same as in takePhoto. One item is sent as a single stream extra, several as
     * a list.
     */
    private void sendShareIntent(ArrayList<MediaItem> items, Context context, Intent intent, Dialog dialog) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i=0; i<items.size(); i++) {
            File file = new File(items.get(i).getPath());
            if (file.isFile()) uris.add(FileProvider.getUriForFile(context, context.getPackageName()+".provider", file));
        }
        if (items.size()==1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        }
        intentHandler.obtainMessage(0, intent).sendToTarget();
        dialog.dismiss();
    }

    private void onCameraClick(View v) {
        requestCameraPermission(status -> takePhoto(v, status));
    }

    /**
     * Collects the selected paths in selection order and starts the text editor with request code
     * 210; an empty selection sends an empty array.
     */
    private void onTextClick(View v) {
        ArrayList<MediaItem> imageItems = adapter.getSelectedItems();
        String[] imageUrl = new String[imageItems.size()];
        for(int i=0; i<imageItems.size(); i++){
            imageUrl[i] = imageItems.get(i).getPath();
        }
        Intent intent = new Intent(v.getContext(), TextEditorActivity.class);
        intent.putExtra("imageUrl", imageUrl);
        launchForResult(intent, 210);
    }

    /**
     * Works as a toggle on the "u:10" fragment. If it is open, every fragment is removed and the
     * whole back stack is popped. Otherwise the editor opens on the last item of the selection,
     * check marks are cleared and the grid is hidden.
     */
    private void onEditClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("u:10")!=null) {
            // Editor is open: close it
            FragmentTransaction transaction = fm.beginTransaction();
            List<Fragment> fList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fList) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            ArrayList<MediaItem> imageItems = adapter.getSelectedItems();
            if (imageItems.size() == 0) {
                MainActivity.instance.showMessage(getString(R.string.edit_image_text));
                return;
            }
            openEditFragment(imageItems.get(imageItems.size()-1).getPath());
            adapter.uncheckAll();
            adapter.notifyDataSetChanged();
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Refused while the editor is open. With no selection the activity finishes without setResult,
     * so the caller gets the default RESULT_CANCELED. Otherwise the launching intent is returned
     * with a ClipData of MediaStore URIs: the first creates the clip, the rest are appended, and
     * null URIs are skipped.
     */
    private void onUploadClick(View v) {
        if (getSupportFragmentManager().findFragmentByTag("u:10")!=null) {
            MainActivity.instance.showMessage(getString(R.string.edit_notUpload));
            return;
        }
        ArrayList<MediaItem> imageItems = adapter.getSelectedItems();
        Intent result = getIntent();
        if (imageItems.size() == 0) {
            finish();
            return;
        }
        ClipData clipData = null;
        for (int i=0; i<imageItems.size(); i++) {
            File file = new File(imageItems.get(i).getPath());
            Uri androidImageUri = getMediaUri(v.getContext(), file, "images");
            if (androidImageUri != null){
                if (clipData == null) {
                    clipData = ClipData.newRawUri(null, androidImageUri);
                } else {
                    ClipData.Item clipItem = new ClipData.Item(androidImageUri);
                    clipData.addItem(clipItem);
                }
            }
        }
        result.setClipData(clipData);
        setResult(RESULT_OK, result);
        finish();
    }

    private void onShareClick(View v) {
        if (getSupportFragmentManager().findFragmentByTag("u:10")==null) {
            showShareDialog(v.getContext());
        } else {
            MainActivity.instance.showMessage(getString(R.string.edit_notShare));
        }
    }
    /**
     * Behaves the same as onFolderSelected; onCreate installs it for the first bucket list, which
     * loadFolders(false) leaves unwired.
     */
    private void onGalleryItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String folderName = adapter.getItem(i).getFolder();
        resetSelection();
        gridView.setNumColumns(3);
        showFolderImages(folderName);
    }

    /**
     * Each launch binds its own request code into the callback, so onCameraResult can tell which
     * screen returned.
     */
    private void launchForResult(Intent intent, int requestCode) {
        resultLauncher.launch(intent ,result -> onCameraResult(requestCode, result));
    }

    /**
     * Selections are matched by folder path plus index, since grid items are rebuilt on each
     * folder load. In single mode only the item in lastSelectedItem can be unchecked; taps on
     * other items while one is selected only refresh the grid. In multiple mode toggleCheck's
     * return decides whether the item is added to or removed from the selection.
     */
    private void toggleSelection(int position) {
        if (!multipleMode) {
            // Single mode: only the last selected item can be toggled off
            if (adapter.getSelection().size() == 0) {
                adapter.toggleCheck(position);
                adapter.getSelection().add(adapter.getItem(position));
                lastSelectedItem = adapter.getItem(position);
                adapter.notifyDataSetChanged();
            } else if (adapter.getItem(position).getFolder().equals(lastSelectedItem.getFolder())) {
                if (adapter.getItem(position).getIndex() == lastSelectedItem.getIndex()) {
                    adapter.toggleCheck(position);
                    for (int i = 0; i < adapter.getSelection().size(); i++) {
                        if (adapter.getSelection().get(i).getFolder().equals(adapter.getItem(position).getFolder())) {
                            if (adapter.getSelection().get(i).getIndex() == adapter.getItem(position).getIndex()) {
                                adapter.getSelection().remove(i);
                                // The first matching entry is removed and the method returns, so
                                // at most one entry goes per tap.
                                adapter.getSelection().trimToSize();
                                adapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    adapter.getSelection().trimToSize();
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter.toggleCheck(position)) {
                adapter.getSelection().add(adapter.getItem(position));
                adapter.notifyDataSetChanged();
            } else {
                for (int i = 0; i < adapter.getSelection().size(); i++) {
                    if (adapter.getSelection().get(i).getFolder().equals(adapter.getItem(position).getFolder())) {
                        if (adapter.getSelection().get(i).getIndex() == adapter.getItem(position).getIndex()) {
                            adapter.getSelection().remove(i);
                            adapter.getSelection().trimToSize();
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
                adapter.getSelection().trimToSize();
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void showGrid() {
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a file path and strips its last segment to get the folder, e.g. /sdcard/Pictures/x.png
     * gives /sdcard/Pictures.
     */
    public void openFolder(String folder) {
        resetSelection();
        folder = folder.replaceFirst("/.[^/]+$", "");
        showFolderImages(folder);
    }

    /**
     * The editor's back stack is popped first. On the bucket list back leaves the activity. Inside
     * a bucket it clears the selection and reloads the bucket list.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            transaction.commit();
        } else if (viewMode==1) {
            super.onBackPressed();
        } else if (viewMode==2) {
            resetSelection();
            loadFolders(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.DarkTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        imageManager = c.a.a.e.x(this);
        final Intent intent = getIntent();
        // Both extras default to false: single selection and upload mode.
        multipleMode = intent.getBooleanExtra("multiple", false);
        boolean gallery = intent.getBooleanExtra("gallery", false);
        adapter = new ImageGridAdapter(this);
        gridView = findViewById(R.id.gvImage);
        gridView.setAdapter(adapter);

        cameraButton = findViewById(R.id.upload_camera_button);
        cameraButton.setOnClickListener(this::onCameraClick);

        LinearLayout textButton = findViewById(R.id.upload_text_button);
        textButton.setOnClickListener(this::onTextClick);

        editButton = findViewById(R.id.upload_edit_button);
        editButton.setOnClickListener(this::onEditClick);

        LinearLayout uploadButton = findViewById(R.id.upload_upload_button);
        // In gallery mode the upload button is hidden and a share button takes its place.
        if (!gallery) {
            uploadButton.setOnClickListener(this::onUploadClick);
        } else {
            LinearLayout shareButton = findViewById(R.id.upload_share_button);
            uploadButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this::onShareClick);
        }
        gridView.setOnItemClickListener(this::onGalleryItemClick);
        gridView.setOnScrollListener(scrollListener);
        // Fills the bucket list on the main thread during onCreate and sets viewMode to 1.
        loadFolders(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the click, so the edit toggle replays only once.
        if (resumeEditPending) {
            resumeEditPending = false;
            editButton.performClick();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (MainActivity.typeface != null) ViewUtils.applyFont(getWindow().getDecorView());
    }

    /**
     * Hides the whole container that holds the camera button, so its sibling buttons disappear
     * with it.
     */
    public void hideButtons() {
        ((ViewGroup) cameraButton.getParent()).setVisibility(View.GONE);
    }

    public void showButtons() {
        ((ViewGroup) cameraButton.getParent()).setVisibility(View.VISIBLE);
    }
}
