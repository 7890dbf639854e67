/*
 * Shows a captured page image in one of three modes chosen by the "way" intent extra, and lets the
 * user save, share or search it. Mode 1 shows the file zoomable in a SubsamplingScaleImageView.
 * Mode 2 shows it with zoom off, scaled to screen width and placed at the "scroll" offset, and the
 * start button snapshots that view into a bitmap. Mode 3 loads the file with Glide into an
 * ImageView under a DragRectView, whose selection is cropped for search, share or save. Saves go
 * through a SaveDialog and then run on AppExecutors.executor, and a main-looper handler shows the
 * saved toast.
 */
package net.belvavio.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import net.belvavio.browser.feature.search.LoadingDialog;
import net.belvavio.browser.feature.download.ImageFileWriter;
import net.belvavio.browser.feature.model.ShareItem;
import net.belvavio.browser.widget.DragRectView;
import net.belvavio.browser.core.AppExecutors;
import net.belvavio.browser.core.AppFlags;
import net.belvavio.browser.ui.dialog.SaveDialog;
import net.belvavio.browser.util.ViewCapture;
import net.belvavio.browser.util.BitmapUtil;

public class CaptureActivity extends Activity {
	private ImageView imageView;
	private int statusBarHeight, scrollY;
	private SubsamplingScaleImageView scaleImage;
	private DragRectView dragRect;
	private View startButton, cancelButton, backButton, secondImageView, searchButton;
	private String capturePath;
	private Activity activity;

	/**
	 * writeBitmap and transferFile send to this handler from executor threads; because it is bound
	 * to the main looper, the toast shows on the UI thread. The message contents are ignored.
	 */
	final private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			MainActivity.mainActivity.showToast(R.string.saved);
		}
	};

	public CaptureActivity() {
		ViewCapture.attach(this);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(final Bundle savedInstanceState) {
		// When AppFlags.enabled is false and themeMode is not 2, themeMode 0 picks the white theme
		// and any other value picks the dark one; every other case uses the black theme plus the
		// window theme. This runs before super.onCreate and setContentView so the inflated layout
		// uses the chosen theme.
		if (!AppFlags.enabled && MainActivity.themeMode != 2) // normal theme
			setTheme(MainActivity.themeMode == 0 ? R.style.AppThemeWhite : R.style.DarkTheme);
		else {
			setTheme(R.style.BlackTheme);
			SettingActivity.applyWindowTheme(getWindow());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		activity = this;
		// A missing extra gives 0, which matches no mode: nothing is loaded, share and save do
		// nothing, and the start button takes the drag-rect branch.
		final int way = getIntent().getIntExtra("way", 0);
		scrollY = getIntent().getIntExtra("scroll", 0);
		capturePath = getIntent().getStringExtra("capture");
		imageView = findViewById(R.id.interImage);
		dragRect = findViewById(R.id.dragRect);
		secondImageView = findViewById(R.id.interImage2);
		// The status bar height is read before loadImage because displayScaledImage compares
		// scrollY against it.
		statusBarHeight = getStatusBarHeight(this);
		loadImage(capturePath, way);
		if (way == 3) {
			// This listener returns true, so it consumes every touch that reaches the mode-3
			// image.
			imageView.setOnTouchListener((v, event) -> true);
			searchButton = findViewById(R.id.capture_search);
			searchButton.setOnClickListener(this::onSearchClick);
		} else if (way == 1) {
			// In mode 1 the search icon and label are only dimmed; the search click listener is
			// attached only in mode 3.
			final ImageView searchImage = findViewById(R.id.searchImage);
			final TextView searchText = findViewById(R.id.searchText);
			searchImage.setAlpha(0.4f);
			searchText.setAlpha(0.4f);
		}

		cancelButton = findViewById(R.id.capture_cancel);
		cancelButton.setOnClickListener(this::onCancelClick);

		backButton = findViewById(R.id.capture_cancel2);
		// Each click lambda captures the same way value, so the mode stays fixed for the
		// activity's lifetime.
		backButton.setOnClickListener(v -> onCancel2Click(way, v));

		startButton = findViewById(R.id.captureStart);
		startButton.setOnClickListener(v -> onStartClick(way, v));

		findViewById(R.id.capture_share).setOnClickListener(v -> onShareClick(way, v));
		findViewById(R.id.capture_save).setOnClickListener(v -> onSaveClick(way, v));
	}

	@Override
	public void setContentView(final int viewId) {
		super.setContentView(viewId);
		// The decor view is handed to ViewCapture only while MainActivity.mainHolder is set.
		if (MainActivity.mainHolder != null) {
			ViewCapture.setupDecorView(getWindow().getDecorView());
		}
	}

	/**
	 * This runs on an executor thread through saveBitmapAsync.
	 */
	private void saveBitmap(final Bitmap capture, final String fileName) {
		final String file;
		file = fileName;
		final Bitmap bitmap = capture;
		writeBitmap(bitmap, file);
	}

	private void displayScaledImage(final String path) {
		final PointF shiftPoint;
		// Above the status bar height, the centre point moves down by half the view's measured
		// height. For example, scrollY 1000, status bar 60 and view height 1800 give a centre y of
		// 1900; scrollY 40 stays at 40.
		shiftPoint = new PointF(0, scrollY > statusBarHeight ? scrollY + scaleImage.getMeasuredHeight() / 2 : scrollY);
		final float width;
		// The scale is screen width over image width, so a 2160-pixel-wide capture on a 1080-pixel
		// screen gives 0.5.
		width = computeScale(new File(path));
		final ImageViewState imageState;
		imageState = new ImageViewState(width, shiftPoint, 0);
		final com.davemorrissey.labs.subscaleview.ImageSource decodeResource;
		decodeResource = ImageSource.uri(path);
		scaleImage.setImage(decodeResource, imageState);
	}

	private void showBitmapSaveDialog(final Bitmap fullScreenBitmap) {
		final String fileName = MainActivity.mainActivity.getDefaultFileName();
		final SaveDialog saveDialog;
		saveDialog = new SaveDialog(activity, MainActivity.getSettings().colorTheme);
		// The jpg format and extension match the JPEG compression done in writeBitmap.
		saveDialog.setFormat("jpg");
		saveDialog.setExtension("jpg");
		final CaptureActivity self = this;
		saveDialog.show();
		// When the user confirms, the bitmap and the chosen name go to a background write.
		saveDialog.setOnSave(fileName, newFileName -> self.saveBitmapAsync(fullScreenBitmap, newFileName));
	}

	private void showFileSaveDialog(String sourcePath) {
		final String fileName = MainActivity.mainActivity.getDefaultFileName();
		final CaptureActivity self = this;
		final File file = new File(sourcePath);
		final SaveDialog saveDialog = new SaveDialog(activity, MainActivity.getSettings().colorTheme);
		saveDialog.setExtension("jpg");
		// The dialog is told the size of the source file, because this path moves an existing file
		// instead of encoding a bitmap.
		saveDialog.setFileInfo(".jpg", file.length(), true);
		saveDialog.show();
		saveDialog.setOnSave(fileName, newFileName -> self.moveFileAsync(file, newFileName));
	}

	private void writeBitmap(final Bitmap capture, final String fileName) {
		final Bitmap result = capture;
		final ImageFileWriter writer;
		writer = new ImageFileWriter(activity, MainActivity.mainActivity.getDownloadDir());
		writer.setFileName(fileName);
		// an I/O failure only recycles the bitmap, without the saved notice
		boolean failed = false;
		try (FileOutputStream outputStream = writer.openOutputStream()) {
			// JPEG is written at quality 100. The bitmap is recycled in the finally block on every
			// path, so the caller cannot reuse it afterwards.
			result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		} catch (IOException ignored) {
			failed = true;
		} finally {
			BitmapUtil.recycle(result);
			if (!failed) {
				final String capturePath = writer.getSavedPath();
				if (capturePath != null) {
					ImageFileWriter.notifyFile(activity, capturePath);
				}
				// The toast is sent on success even when getSavedPath returns null and no media
				// notice is made.
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void transferFile(final File sourceFile, final String fileName) {
		final ImageFileWriter writer;
		writer = new ImageFileWriter(activity, MainActivity.mainActivity.getDownloadDir());
		writer.setFileName(fileName);
		// the source file is deleted only after a successful copy; an I/O failure skips the saved notice
		boolean failed = false;
		// Both streams, and the channels opened inside, are closed by try-with-resources before
		// the finally block runs.
		try (
				FileInputStream in = new FileInputStream(sourceFile);
				FileOutputStream out = writer.openOutputStream()
		) {
			try (FileChannel inChannel = in.getChannel();
				 FileChannel outChannel = out.getChannel()) {
				// The copy starts at position 0 and asks for the input channel's full size.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
		} catch (final IOException ignored) {
			failed = true;
		} finally {
			// delete() runs only after a successful copy, so a failed copy keeps the source. If
			// the delete fails, the notice and notifyFile are skipped although the copy exists.
			if (!failed && sourceFile.delete()) {
				final String capturePath = writer.getSavedPath();
				if (capturePath != null) {
					ImageFileWriter.notifyFile(activity, capturePath);
				}
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void shareFile(final String filePath) {
		final ShareItem shareItem;
		shareItem = new ShareItem();
		shareItem.setPath(filePath);
		shareItem.setExtension("jpg");
		final ArrayList<ShareItem> shareItems;
		shareItems = new ArrayList<>();
		shareItems.add(shareItem);
		// The share dialog always receives a one-item list holding the jpg path.
		new net.belvavio.browser.feature.share.ShareDialog(this, null).share(shareItems);
	}

	private void loadImage(final String capturePath, final int way) {
		if (way == 1) {
			scaleImage = findViewById(R.id.interImageScale);
			scaleImage.setVisibility(View.VISIBLE);
			final ImageSource decodeResource;
			decodeResource = ImageSource.uri(capturePath);
			scaleImage.setImage(decodeResource);
		} else if (way == 2) {
			// Mode 2 reuses the interImage2 view (the same view as secondImageView). Display is
			// posted so it runs after layout, because displayScaledImage needs the view's measured
			// height.
			scaleImage = findViewById(R.id.interImage2);
			scaleImage.setZoomEnabled(false);
			scaleImage.post(() -> displayScaledImage(capturePath));
		} else if (way == 3) {
			Glide.with(this)
					.asBitmap()
					.load(capturePath)
					.apply(new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.a))
					.u0(new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
							// Returning false lets Glide run its normal failure handling on the
							// target.
							return false;
						}

						private void showDragRect() {
							dragRect.setImageView(imageView);
						}

						@Override
						public boolean onResourceReady(final Bitmap resource,
													   final Object model,
													   final Target<Bitmap> target,
													   final com.bumptech.glide.load.DataSource dataSource,
													   final boolean isFirstResource) {
							// Returning false below lets Glide still place the bitmap into
							// imageView. The drag rect is bound in a post, so it runs after that
							// step, once the view holds the image.
							dragRect.setVisibility(View.VISIBLE);
							imageView.post(() -> showDragRect());
							return false;
						}
					}).into(imageView);
		}
	}

	private float computeScale(final File file) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Display metrics come from the default display, so the scale follows the current
		// orientation's width.
		return displayMetrics.widthPixels / readImageWidth(file);
	}

	private float readImageWidth(final File file) {
		final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth without allocating pixel memory.
		imageOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), imageOptions);
		return imageOptions.outWidth;
	}

	private int getStatusBarHeight(final Context context) {
		final int resourceId;
		// This looks up the platform's status_bar_height dimension and falls back to 0 if it is
		// missing.
		resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, this waits for one layout pass and then rebinds the drag
		// rect to the ImageView's new size. The listener removes itself so it runs only once, and
		// it is skipped while the ImageView has no drawable, as in modes 1 and 2.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (imageView.getDrawable() != null) {
					dragRect.setImageView(imageView);
				}
			}
		});
	}

	private void processImage(final LoadingDialog loadDialog) {
		// This runs on the executor. The selection is cropped to a file, uploaded, and the
		// returned Uri is opened in the loading dialog.
		final File dragImage = dragRect.cropToSearchFile(imageView, capturePath);
		Uri imageUrl = loadDialog.uploadImage(dragImage, true);
		loadDialog.openResult(imageUrl);
	}

	private void onSearchClick(final View v) {
		final View parent = (View) searchButton.getParent();
		// The button row is hidden before the background work starts, so search cannot be started
		// twice from it.
		parent.setVisibility(View.GONE);
		final LoadingDialog loadDialog;
		loadDialog = new LoadingDialog(activity);
		loadDialog.setup();
		loadDialog.start();
		final Executor threadExecutor = AppExecutors.executor;
		threadExecutor.execute(() -> processImage(loadDialog));
	}

	private void onCancelClick(final View v) {
		finish();
	}

	/**
	 * Mode 1 simply closes. Mode 3 undoes the confirmed selection and restores the start and
	 * cancel buttons. Mode 2 has no action here.
	 */
	private void onCancel2Click(final int way, final View v) {
		if (way == 1)
			finish();
		else if (way == 3) {
			dragRect.cancel();
			cancelButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.VISIBLE);
			final View parent = (View) backButton.getParent();
			parent.setVisibility(View.GONE);
		}
	}

	private void onStartClick(final int way, final View v) {
		final Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		final Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
		// Mode 2 snapshots the scaled view as it is currently displayed and offers it for saving.
		// Every other mode confirms the drag selection and switches to the back-button row.
		if (way == 2) {
			final View parent = secondImageView;
			parent.setAnimation(fadeIn);
			parent.setAnimation(fadeOut);
			final Bitmap fullScreenBitmap;
			fullScreenBitmap = ViewCapture.captureView(scaleImage);
			showBitmapSaveDialog(fullScreenBitmap);
		} else {
			final View parent = (View) imageView.getParent();
			parent.setAnimation(fadeIn);
			parent.setAnimation(fadeOut);
			dragRect.confirm();
			cancelButton.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			final View parent2 = (View) backButton.getParent();
			parent2.setVisibility(View.VISIBLE);
		}
	}

	private void onShareClick(final int way, final View v) {
		final String shareString;
		// Mode 1 shares the original capture file, mode 3 shares a cropped copy, and any other
		// mode returns without sharing.
		if (way == 1) {
			shareString = capturePath;
		} else if (way == 3) {
			final File dragImage = dragRect.cropToShareFile(imageView, capturePath);
			shareString = dragImage.getAbsolutePath();
		} else return;
		shareFile(shareString);
	}

	private void onSaveClick(final int way, final View v) {
		final String shareString;
		if (way == 1) {
			shareString = capturePath;
		} else if (way == 3) {
			final File saveFile = dragRect.cropToSaveFile(imageView, capturePath);
			// A null crop result cancels the save without showing the dialog.
			if (saveFile == null)
				return;
			shareString = saveFile.getAbsolutePath();
		} else return;
		showFileSaveDialog(shareString);
	}

	private void saveBitmapAsync(final Bitmap fullScreenBitmap, final String fileName) {
		final Executor threadExecutor = AppExecutors.executor;
		// The bitmap is compressed and written on AppExecutors.executor, not on the UI thread.
		threadExecutor.execute(() -> saveBitmap(fullScreenBitmap, fileName));
	}

	private void moveFile(final File sourceFile, final String fileName) {
		transferFile(sourceFile, fileName);
	}

	private void moveFileAsync(final File sourceFile, final String fileName) {
		final Executor threadExecutor = AppExecutors.executor;
		// The copy and delete run on AppExecutors.executor, so the saved toast arrives later
		// through the handler.
		threadExecutor.execute(() -> moveFile(sourceFile, fileName));
	}
}
