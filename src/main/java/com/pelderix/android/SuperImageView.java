/*
 * An ImageView that fills itself from a remote URL or an asset path. Cache hits are decoded at
 * once, and misses are downloaded on the app's scheduled executor. Downloaded and asset bitmaps
 * are stored in a disk cache named by the hex MD5 of the URL or path. Only the task the view
 * currently holds may set its result, so a superseded or cancelled load never overwrites a newer
 * image. XML attributes or setters supply the fit mode, corner radius and per-corner rounding
 * flags, and the fit mode is reapplied after every layout. A ColorArt palette is computed lazily
 * from the current bitmap.
 */
package com.pelderix.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.michaelevans.colorart.library.ColorArt;

/**
 * Expanded ImageView
 */
public class SuperImageView extends ImageView {
	/**
	 * Stored as an int in mImageFit and read from the imageFit XML attribute, so the values 0, 1
	 * and 2 must match that attribute.
	 */
	public enum ImageFit {
		NORMAL(0), SMART_CENTER(1), SMART_TOP(2);

		private final int value;

		private ImageFit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Holds an ImageFit value, 0 (NORMAL) by default.
	 */
	private int mImageFit = 0;
	private int mCornerRadius = 0;

	public static Bitmap loadBitmapFromCache(String imageUrl) {
		// The cache file name is the 32-character hex MD5 of the URL, so any string maps to a
		// fixed-length name.
		String imageCode = new String(Hex.encodeHex(DigestUtils.md5(imageUrl)));
		FileInputStream fis = null;
		Bitmap image = null;
		try {
			File file = Util.getCacheFile("image", imageCode);
			if (file.exists()) {
				fis = new FileInputStream(file);
				image = BitmapFactory.decodeStream(fis);
			}
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(fis);
		}
		// Null when the file is missing, cannot be decoded or any exception occurs.
		return image;
	}

	private static boolean saveBitmapToCache(String imageUrl, Bitmap image) {
		String imageCode = new String(Hex.encodeHex(DigestUtils.md5(imageUrl)));
		boolean result = false;
		if (image != null) {
			FileOutputStream fos = null;
			try {
				File file = Util.getCacheFile("image", imageCode);
				fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect. An existing file for the
				// same URL is overwritten. A null image returns false without touching the file.
				result = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (IOException e) {
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
		return result;
	}

	/**
	 * This constructor skips initAttributes, so all four corner flags stay false, while the XML
	 * path defaults them to true.
	 */
	public SuperImageView(Context context) {
		super(context);
	}

	public SuperImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public SuperImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// Read all the attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SuperImageView);
		// Runs during construction, so a cached image is set right away and a miss starts a
		// download.
		setRemoteImageUrl(a.getString(R.styleable.SuperImageView_remoteImageUrl));
		mCornerRadius = a.getDimensionPixelSize(R.styleable.SuperImageView_cornerRadius, 0);

		mRoundTopLeft = a.getBoolean(R.styleable.SuperImageView_roundTopLeft, true);
		mRoundTopRight = a.getBoolean(R.styleable.SuperImageView_roundTopRight, true);
		mRoundBottomLeft = a.getBoolean(R.styleable.SuperImageView_roundBottomLeft, true);
		mRoundBottomRight = a.getBoolean(R.styleable.SuperImageView_roundBottomRight, true);

		mImageFit = a.getInt(R.styleable.SuperImageView_imageFit, 0);
		// Recycled only after every attribute has been read.
		a.recycle();
	}

	public void setRemoteImageUrl(String imageUrl) {
		// Null or empty URLs leave the current image unchanged.
		if ((imageUrl == null) || ("".equals(imageUrl))) {
			return;
		}
		// A cache hit is decoded synchronously on the calling thread.
		Bitmap image = loadBitmapFromCache(imageUrl);
		if (image != null) {
			setImageBitmap(image);
			return;
		}

		// getImageUrl stays null until the task's background step starts, so only a running task
		// for the same URL blocks a new one; a finished (failed) one is retried.
		if ((imageTask != null) && (imageTask.getStatus() != AsyncTask.Status.FINISHED)
				&& (imageUrl.equals(imageTask.getImageUrl()))) {
			return;
		}
		if (imageTask != null) {
			// An older task for another URL is cancelled with interruption. Its result would also
			// be dropped by the current-task check in onPostExecute.
			imageTask.cancel(true);
		}

		imageTask = new RemoteImageTask(this);
		// Runs on the application's scheduled executor instead of AsyncTask's default executor.
		imageTask.executeOnExecutor(
				BTApplication.getScheduledExecutorService(), imageUrl);
	}

	public void setAssetImageUrl(String assetImageUrl) {
		if (assetImageUrl == null) {
			return;
		}
		InputStream in = null;
		try {
			in = getContext().getAssets().open(assetImageUrl);
			// Decoded on the calling thread. An undecodable asset keeps the current image, while
			// an open failure shows the transparent_white resource.
			Bitmap img = BitmapFactory.decodeStream(in);
			if (img != null) {
				this.setImageBitmap(img);
			}
		} catch (Exception e) {
			this.setImageResource(R.color.transparent_white);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
	}

	// ColorArt
	private ColorArt colorArt;

	public ColorArt getColorArt() {
		// Computed once from the bitmap present on the first successful call. Later image changes
		// do not refresh it, and it stays null until the drawable is a BitmapDrawable.
		if ((colorArt == null) && (getDrawable() instanceof BitmapDrawable)) {
			Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
			colorArt = new ColorArt(bm);
		}
		return colorArt;
	}

	/**
	 * Holds the view weakly, so a pending load does not keep a detached view alive. The URL is
	 * recorded only when the background step starts.
	 */
	abstract static class ImageTask extends AsyncTask<String, Void, Bitmap> {

		private String imageUrl;

		protected final WeakReference<SuperImageView> imageViewRef;

		public ImageTask(SuperImageView imageView) {
			imageViewRef = new WeakReference<SuperImageView>(imageView);
		}

		protected void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (isCancelled()) {
				image = null;
			}
			if (image != null) {
				final SuperImageView imageView = imageViewRef.get();
				// The view may have been collected or given a newer task; the bitmap is applied
				// only if this task is still the view's current one.
				ImageTask imageTask = (imageView != null) ? imageView.imageTask : null;
				if ((this == imageTask) && (imageView != null)) {
					imageView.setImageBitmap(image);
				}
			}
		}
	}

	public static class RemoteImageTask extends ImageTask {

		public RemoteImageTask(SuperImageView imageView) {
			super(imageView);
		}

		/**
		 * With no view, the bitmap is still downloaded and cached, but onPostExecute applies
		 * nothing because the weak reference yields null.
		 */
		public RemoteImageTask() {
			super(null);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Recorded first so setRemoteImageUrl can see which URL a running task is fetching.
			setImageUrl(params[0]);
			Bitmap image = null;
			InputStream in = null;
			try {
				in = new URL(getImageUrl()).openStream();
				image = BitmapFactory.decodeStream(in);
				if (image != null) {
					SuperImageView.saveBitmapToCache(getImageUrl(), image);
				}
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(in);
			}
			return image;
		}

	}

	public static class AssetImageTask extends ImageTask {

		public AssetImageTask(SuperImageView imageView) {
			super(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			setImageUrl(params[0]);
			Bitmap image = null;
			InputStream in = null;
			try {
				// Returns null without reading the asset once the view has been collected.
				if (imageViewRef.get() != null) {
					Context context = imageViewRef.get().getContext();
					in = context.getAssets().open(getImageUrl());
					image = BitmapFactory.decodeStream(in);
					if (image != null) {
						SuperImageView.saveBitmapToCache(getImageUrl(), image);
					}
				}
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(in);
			}
			return image;
		}
	}

	/**
	 * The only task allowed to put its result on this view; setRemoteImageUrl replaces it.
	 */
	private ImageTask imageTask;

	public void setImageFit(ImageFit imageFitMode) {
		mImageFit = imageFitMode.getValue();
		// requestLayout makes onLayout run updateImageFit with the new mode.
		requestLayout();
		invalidate();
	}

	public void setCornerRadius(int radius) {
		// Negative radii are clamped to 0.
		mCornerRadius = Math.max(radius, 0);
		this.invalidate();
	}

	public void setRoundCorners(boolean topLeft, boolean bottomLeft,
			boolean topRight, boolean bottomRight) {
		// The parameters come in the order top-left, bottom-left, top-right, bottom-right, which
		// differs from the field order.
		mRoundTopLeft = topLeft;
		mRoundTopRight = topRight;
		mRoundBottomLeft = bottomLeft;
		mRoundBottomRight = bottomRight;
		this.invalidate();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		return super.setFrame(l, t, r, b);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit depends on the view's size, so it is recomputed after each layout.
		updateImageFit();
	}

	protected void updateImageFit() {
		if (getDrawable() == null)
			return;
		if (mImageFit == ImageFit.NORMAL.getValue())
			return; // normal fitting
		// Smart centerCrop, this means that the image is centered on the
		// largest side and adapted on the smaller side
		Matrix matrix = getImageMatrix();
		// Sizes exclude padding, so the fit is computed against the content area.
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int drawableWidth = getDrawable().getIntrinsicWidth();
		int drawableHeight = getDrawable().getIntrinsicHeight();
		if (mImageFit == ImageFit.SMART_CENTER.getValue()) {
			// using Android algorithm
			setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else if (mImageFit == ImageFit.SMART_TOP.getValue()) {
			// The larger of the two ratios is chosen so the image covers the whole content area on
			// both axes.
			float scale;
			// Keep aspect ratio
			if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
				// drawable wide
				scale = (float) viewHeight / drawableHeight;
			} else {
				// drawable narrow
				scale = (float) viewWidth / drawableWidth;
			}
			// setScale replaces whatever scale and translation the matrix held before.
			matrix.setScale(scale, scale);
			// Example: a 100x200 drawable in a 100x100 view scales by 1, is 200 tall, and is
			// shifted up by 0.15 × 200 = 30 px.
			if (drawableHeight * scale > viewHeight) {
				// The image is taller than the view, so shift it up
				// by 15% of its scaled height
				float translate = -0.15f * drawableHeight * scale;
				matrix.postTranslate(0, translate);
			}
			setImageMatrix(matrix);
		}
	}

	// ROUND
	// Indicates whether the corners are rounded
	private boolean mRoundTopLeft;
	private boolean mRoundTopRight;
	private boolean mRoundBottomLeft;
	private boolean mRoundBottomRight;

	// Cache for the rounded corners
	private Bitmap roundedMask;
}
