/*
 * Full-screen image page whose mode comes from the "way" extra read in onAttached. Way 1 is a
 * zoomable viewer, way 2 a fixed viewer opened at a scroll position, and way 3 or higher loads the
 * image through Glide under a CropView. onAttached wires the buttons per mode. Saving opens a
 * RenameDialog, writes on the shared executor into the download folder, records a DownloadItem in
 * the download database and reports completion through a main-looper handler. Mode 4 and above
 * instead returns the cropped file as the page result.
 */
package app.browser.compat;

import app.download.list.DownloadItem;

import app.download.list.DownloadRow;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.ui2.CropView;
import app.ui2.RenameDialog;

import app.shared.BitmapUtils;
import app.shared.GeneralUtils;
import app.shared.PageTools;

import download.DownloadFile;

import app.download.DownloadDatabase;

import app.imagesearch.LensUploader;

import app.share.ShareMenu;

import ui.binding.PlaylistItemBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import androidx.documentfile.provider.DocumentFile;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Page that shows one image and lets the user save, share or crop it.
 */
public class ImagePage extends ScreenHost {
    /**
     * Inflated in createView and cleared in closeWithResult; ImageLoadListener reads it and
     * fallbackView directly.
     */
    PlaylistItemBinding binding;
    private final MainActivity mainActivity;
    private String uri;
    private SubsamplingScaleImageView imageView;
    /**
     * Created only for way 3 and above, so it stays null in the other modes.
     */
    CropView fallbackView;
    /**
     * Both are filled in onAttached before showImage runs; the way-2 placement compares them.
     */
    private int scrollOffset;
    private int statusBarHeight;

    public ImagePage(ComponentActivity activity) {
        super(activity);
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * Scale that makes the image fill the screen width, e.g. a 1080 px screen and a 2160 px wide
     * image give 0.5.
     */
    private float computeScale(File imageFile) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        float imageWidth = readImageWidth(imageFile);
        return (float) screenWidth / imageWidth;
    }

    private float readImageWidth(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated just to learn the width.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        return options.outWidth;
    }

    /**
     * The top of the window's visible frame, which is the height of the status bar above the
     * content.
     */
    private int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Records a finished export as a queued row in the download database, using fallbackName when
     * the file has no name. A file without a URI string is skipped. Any exception is swallowed.
     */
    private void enqueueDownload(DownloadFile downloadFile, String fallbackName, long fallbackSize) {
        try {
            String value = downloadFile.getUriString();
            if (value == null) return;
            long size = fallbackSize;
            // A size of zero or less means the caller did not know it, so the length is read back
            // from the saved document.
            if (size <= 0L) {
                DocumentFile saved = DownloadFile.toDocumentFile(mainActivity, value);
                if (saved != null) {
                    size = saved.length();
                }
            }
            String sourceName = downloadFile.getName();
            String resolvedName = sourceName != null && !sourceName.isEmpty() ? sourceName : fallbackName;
            DownloadItem item = new DownloadItem();
            item.setDownloadId(DownloadService.newId());
            item.setUrl(value);
            item.setFileName(resolvedName);
            item.setMimeType("jpg");
            // Clamped to at least zero before the cast, so an unknown size is stored as 0.
            item.setSizeBytes((int) Math.max(size, 0L));
            item.setLocalPath(downloadFile.getMimeType());
            item.setSavedName(DownloadHandler.getFileName(MainActivity.tabManager.getCurrentBrowserPage().getUrl()));
            item.setHeaders(null);
            item.setQueued(true);
            // Try-with-resources closes the database even when the insert throws.
            try (DownloadDatabase database = new DownloadDatabase(mainActivity)) {
                database.insertDownload(item);
            }
        } catch (Exception ex) {
            // Best-effort; failures are ignored.
        }
    }

    private void saveBitmapWithPicker(Bitmap bitmap) {
        if (bitmap == null) return;
        // The current timestamp is offered as the default file name.
        String target = MainActivity.sessionStore.timestampNow();
        RenameDialog dialog = new RenameDialog(mainActivity, mainActivity.viewBinding.contentFrame);
        dialog.setExtension("jpg");
        // (build: RenameDialog builds its content in setOnRenameListener)
        // The JPEG is written on the shared executor, off the main thread.
        dialog.setOnRenameListener(target, fileName -> RequestHeaderCache.executor.execute(() -> writeBitmap(bitmap, fileName)));
        dialog.show();
    }

    private void saveFileWithPicker(String filePath) {
        String target = MainActivity.sessionStore.timestampNow();
        File sourceFile = new File(filePath);
        RenameDialog dialog = new RenameDialog(mainActivity, mainActivity.viewBinding.contentFrame);
        dialog.setExtension("jpg");
        dialog.setFileInfo(".jpg", sourceFile.length(), true);
        // (build: RenameDialog builds its content in setOnRenameListener)
        dialog.setOnRenameListener(target, fileName -> RequestHeaderCache.executor.execute(() -> copyFileTo(sourceFile, fileName)));
        dialog.show();
    }

    /**
     * Bound to the main looper, so the worker-thread writers can call sendEmptyMessage and the
     * message is still shown on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MainActivity.sessionStore.showMessage(R.string.save_png_complete);
        }
    };

    /**
     * Compresses the bitmap as JPEG at quality 100 into a new file in the download folder. The
     * byte count taken during the write becomes the recorded size.
     */
    private void writeBitmap(Bitmap bitmap, String fileName) {
        DownloadFile downloadFile = new DownloadFile(mainActivity, Settings.getDownloadPath(mainActivity));
        downloadFile.setName(fileName);
        long exportedSize = 0L;
        boolean writeFailed = false;
        try (OutputStream outputStream = downloadFile.openOutputStream()) {
            // The compressed size cannot be known in advance, so every byte passing to the real
            // stream is counted.
            CountingOutputStream countingStream = new CountingOutputStream(outputStream);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, countingStream);
            countingStream.flush();
            exportedSize = countingStream.getCount();
        } catch (IOException ignored) {
            writeFailed = true;
        } finally {
            // The bitmap is recycled whether or not the write succeeded, so the caller must not
            // use it afterwards.
            BitmapUtils.recycle(bitmap);
            // A failed write is neither registered nor reported.
            if (!writeFailed) {
                String path = downloadFile.getPath();
                if (path != null) {
                    DownloadFile.scanPath(mainActivity, path);
                }
                enqueueDownload(downloadFile, fileName, exportedSize);
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Passes writes straight through to the wrapped stream and adds up how many bytes went by.
     */
    private static final class CountingOutputStream extends FilterOutputStream {
        private long count;

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        long getCount() {
            return count;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        /**
         * Overriding the array form keeps a bulk write from falling back to FilterOutputStream's
         * one-byte-at-a-time loop, and it counts len in a single step.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }

    /**
     * Copies the file into the download folder. The source file is deleted afterwards only when
     * the copy succeeded.
     */
    private void copyFileTo(File sourceFile, String fileName) {
        DownloadFile downloadFile = new DownloadFile(mainActivity, Settings.getDownloadPath(mainActivity));
        downloadFile.setName(fileName);
        // The size is read before the copy, because a successful copy deletes the source
        // afterwards.
        long exportedSize = sourceFile.length();
        boolean copyFailed = false;
        try (FileInputStream input = new FileInputStream(sourceFile);
             OutputStream output = downloadFile.openOutputStream()) {
            PageTools.copyStream(input, output);
        } catch (IOException ignored) {
            copyFailed = true;
        } finally {
            // Short-circuit: delete is only attempted when the copy succeeded.
            boolean deleted = !copyFailed && sourceFile.delete();
            // A failed copy keeps the source file.
            if (!copyFailed) {
                // The download row is recorded even if deleting the source failed. The media scan
                // and the completion message need the delete to have succeeded.
                enqueueDownload(downloadFile, fileName, exportedSize);
                if (deleted) {
                    String path = downloadFile.getPath();
                    if (path != null) {
                        DownloadFile.scanPath(mainActivity, path);
                    }
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Wraps the single path in a one-element DownloadRow list so the share menu's file-list API
     * can be used.
     */
    private void shareImage(String filePath) {
        DownloadRow row = new DownloadRow();
        row.setPath(filePath);
        row.setExtension("jpg");
        ArrayList<DownloadRow> files = new ArrayList<>();
        files.add(row);
        ShareMenu menu = new ShareMenu(mainActivity);
        menu.shareFiles(files);
    }

    /**
     * Image kind dispatcher:
     * <ul>
     *     <li>1 — zoomable SubsamplingScaleImageView.</li>
     *     <li>2 — SubsamplingScaleImageView opened at the scroll offset, zoom disabled.</li>
     *     <li>3 and above — loaded with Glide under the crop view.</li>
     * </ul>
     */
    private void showImage(String uri, int way) {
        // Both viewer modes and the crop view fill the container.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (way == 1) {
            imageView = new SubsamplingScaleImageView(mainActivity);
            imageView.setImage(ImageSource.uri(uri));
            // Index 0 puts the viewer beneath the page's own controls.
            container.addView(imageView, 0, params);
        } else if (way == 2) {
            params.setMargins(0, Settings.dpToPx(17f), 0, Settings.dpToPx(18f));
            imageView = new SubsamplingScaleImageView(mainActivity);
            container.addView(imageView, 0, params);
            imageView.setZoomEnabled(false);
            // Deferred until after layout so that getMeasuredHeight returns the real height.
            imageView.post(() -> {
                int scroll = scrollOffset;
                // An offset past the status bar is moved down by half the viewer height, because
                // ImageViewState takes a center point. For example, offset 800, status bar 60 and
                // height 1600 give a center y of 1600.
                if (scrollOffset > statusBarHeight)
                    scroll = scroll + (imageView.getMeasuredHeight() / 2);
                imageView.setImage(ImageSource.uri(uri), new ImageViewState(computeScale(new File(uri)), new PointF(0, scroll), 0));
            });
        } else if (way >= 3) {
            // Kept invisible until ImageLoadListener shows it once the bitmap is ready.
            fallbackView = new CropView(mainActivity);
            fallbackView.setVisibility(View.INVISIBLE);
            // Index 1 stacks the crop view above the bitmap target from the inflated layout.
            container.addView(fallbackView, 1, params);
            // With the disk cache off, each open decodes uri afresh.
            Glide.with(mainActivity).asBitmap().load(uri)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .listener(new ImageLoadListener(this))
                    .into(binding.playIcon);
        }
    }

    @Override
    public void onPause() {
        // One-shot: the listener removes itself on the first layout pass after pausing. The crop
        // view is only re-bound if the image view holds a drawable by then.
        binding.playIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                binding.playIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (binding.playIcon.getDrawable() != null) {
                    fallbackView.setImageView(binding.playIcon);
                }
            }
        });
    }

    private ViewGroup container;

    @Override
    public View createView() {
        binding = PlaylistItemBinding.inflate(getLayoutInflater());
        container = binding.getRoot();
        return container;
    }

    @Override
    protected void closeWithResult() {
        super.closeWithResult();
        // Raised after the base close so MainActivity can tell it came back from this page.
        // Dropping binding afterwards releases the views.
        MainActivity.returnedFromChild = true;
        binding = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onAttached() {
        Intent intent = getResultIntent();
        // A missing extra gives way 0, which matches no branch in showImage, so nothing is shown.
        int way = intent.getIntExtra("way", 0);
        scrollOffset = intent.getIntExtra("scroll", 0);
        uri = intent.getStringExtra("uri");
        statusBarHeight = getStatusBarHeight(mainActivity);
        showImage(uri, way);
        if (way == 3) {
            // The image view swallows every touch, so gestures reach only the crop view stacked
            // above it.
            binding.playIcon.setOnTouchListener((v, event) -> true);
            binding.dividerMiddle.setOnClickListener(v -> {
                ((View)binding.dividerMiddle.getParent()).setVisibility(View.GONE);
                LensUploader uploader = new LensUploader(this);
                uploader.postLoading();
                // The binding is copied to a local so the background task keeps a reference after
                // closeWithResult clears the field.
                PlaylistItemBinding currentBinding = binding;
                RequestHeaderCache.executor.execute(() -> {
                    File file = fallbackView.saveCroppedImage(currentBinding.playIcon, uri);
                    uploader.upload(file, true);
                });
            });
        } else if (way == 1) {
            View moreView = binding.moreIcon;
            View secondaryView = binding.secondaryText;
            moreView.setAlpha(0.4f);
            secondaryView.setAlpha(0.4f);
        }
        binding.icon.setOnClickListener(v -> finish());
        binding.dividerTop.setOnClickListener(v -> {
            if (way == 1) {
                finish();
            } else if (way == 3) {
                // Way 3 switches into crop mode by swapping which control groups are visible. The
                // badgeStart handler reverses this for ways 1 and 3.
                fallbackView.enable();
                binding.icon.setVisibility(View.VISIBLE);
                binding.badgeStart.setVisibility(View.VISIBLE);
                binding.groupMeta.setVisibility(View.GONE);
            }
        });
        binding.badgeStart.setOnClickListener(v -> {
            Animation in = AnimationUtils.loadAnimation(mainActivity, R.anim.in_animation);
            Animation out = AnimationUtils.loadAnimation(mainActivity, R.anim.out_animation);
            if (way == 2) {
                imageView.setAnimation(in);
                imageView.setAnimation(out);
                // Way 2 saves what the viewer currently shows, rendered into a bitmap, not the
                // original file.
                saveBitmapWithPicker(GeneralUtils.captureViewBitmap(imageView));
            } else if (way >= 4) {
                fallbackView.disable();
                // Way 4 and above hands the crop back to the caller. If no cropped file was
                // produced, the original uri is returned.
                File file = fallbackView.saveCroppedImage(binding.playIcon, uri);
                Intent resultIntent = new Intent();
                if (file != null) {
                    resultIntent.setData(Uri.fromFile(file));
                } else {
                    resultIntent.setData(Uri.parse(uri));
                }
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                ((View)binding.playIcon.getParent()).setAnimation(in);
                ((View)binding.playIcon.getParent()).setAnimation(out);
                binding.icon.setVisibility(View.GONE);
                binding.badgeStart.setVisibility(View.GONE);
                binding.groupMeta.setVisibility(View.VISIBLE);
            }
        });
        binding.dividerEnd.setOnClickListener(v -> {
            if (way == 1) {
                shareImage(uri);
            } else if (way == 3) {
                // Way 3 shares or saves the current crop rather than the whole image. A null file
                // does nothing.
                File file = fallbackView.saveCroppedImage(binding.playIcon, uri);
                if (file != null) {
                    shareImage(file.getAbsolutePath());
                }
            }
        });
        binding.dividerBottom.setOnClickListener(v -> {
            if (way == 1) {
                // The file at uri is deleted once copyFileTo has copied it.
                saveFileWithPicker(uri);
            } else if (way == 3) {
                File file = fallbackView.saveCroppedImage(binding.playIcon, uri);
                if (file != null) {
                    saveFileWithPicker(file.getAbsolutePath());
                }
            }
        });
    }
}
