/*
 * Static helpers for file reads and writes, external storage state, and bitmap downsampling and
 * encoding. init must run before readFile on a relative path, before getCustomDirectory and before
 * the screen-sized image methods. It stores the Activity and the screen's long and short sides,
 * which png2Bytes from a file and zoomImage use as the target size; before init those sides are 0,
 * so the image decodes at full size. Each image method decodes twice, first only the bounds, then
 * with an inSampleSize that caculateInSampleSize sets to a power of two.
 */
package com.k3k.lib.base;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
	// constants
	public static final int STORAGE_STATE_NULL = 0;
	public static final int STORAGE_STATE_READ = 1;
	public static final int STORAGE_STATE_WRITE = 2;
	private static final String TAG = "Utils";
	// max pixel of thumb image
	private static final int THUMB_IMAGE_MAX = 400;
	// default pixel of zoom image
	private static final int ZOOM_IMAGE_WIDTH = 1280;
	private static final int ZOOM_IMAGE_HEIGHT = 720;

	// variables
	private static Activity mContext = null;
	/**
	 * Width is always the longer screen side, so targets do not depend on orientation.
	 */
	private static int mFrameWidth = 0;
	private static int mFrameHeight = 0;

	public static void init(Activity context) {
		mContext = context;

		DisplayMetrics metrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example a 1080 by 2340 portrait screen stores width 2340 and height 1080.
		mFrameWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		mFrameHeight = Math.min(metrics.widthPixels, metrics.heightPixels);

	}

	public static boolean createDirectory(String name) {
		boolean res = false;
		// The do-while(false) lets each failed check break to the single return of false.
		do {
			if (name == null) {
				break;
			}
			File file = new File(name);
			// A relative path fails; an existing directory succeeds; otherwise mkdirs also creates
			// missing parents.
			if (!file.isAbsolute()) {
				break;
			}
			if (file.isDirectory()) {
				// make sure the directory is exist
				res = true;
				break;
			}
			// try to create one
			if (!file.mkdirs()) {
				break;
			}
			res = true;
		} while (false);
		return res;
	}

	public static boolean createFile(String directory, String filename) {
		boolean res = false;
		do {
			if (!createDirectory(directory)) {
				break;
			}
			// Only an IOException fails here; the boolean from createNewFile is not checked.
			File file = new File(directory + File.separator + filename);
			if (file.isFile()) {
				// make sure the file is exist
				res = true;
				break;
			}
			// try to create file
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Failed to create file, name = " + filename);
				break;
			}

			res = true;
		} while (false);
		return res;
	}

	public static byte[] readFile(String filename) {
		byte[] res = null;
		do {
			if (filename == null) {
				break;
			}

			File file = new File(filename);
			// A relative name is looked up in the app's assets, which needs init to have run; an
			// absolute one is read from disk and gives null if absent.
			if (!file.isAbsolute()) {
				// if this file in assets folder?
				AssetManager am = mContext.getAssets();
				if (am == null) {
					break;
				}
				try (InputStream is = am.open(filename)) {
					// The buffer is sized from available() and filled by one read call.
					byte[] buffer = new byte[is.available()];
					is.read(buffer);
					res = buffer;
				} catch (IOException e) {
					Log.e(TAG, "Failed to read file, path = " + filename);
					break;
				}
			} else {
				// read from absolute path
				if (!file.exists()) {
					break;
				}

				try (FileInputStream is = new FileInputStream(filename)) {
					byte[] buffer = new byte[is.available()];
					is.read(buffer);
					res = buffer;
				} catch (IOException e) {
					Log.e(TAG, "Failed to read file, path = " + filename);
					break;
				}
			}
		} while (false);
		return res;
	}

	public static boolean writeFile(String directory, String filename, byte[] content) {
		boolean res = false;
		do {
			// Null content fails before anything touches disk; the FileOutputStream then replaces
			// any existing content.
			if (content == null) {
				break;
			}
			if (!createFile(directory, filename)) {
				break;
			}

			try (FileOutputStream os = new FileOutputStream(directory + File.separator + filename)) {
				os.write(content);
				res = true;
			} catch (IOException e) {
				Log.e(TAG, "Failed to write file, name = " + filename);
				break;
			}
		} while (false);
		return res;
	}

	public static int getExternalStorageState() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return STORAGE_STATE_READ | STORAGE_STATE_WRITE;
		}

		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			return STORAGE_STATE_READ;
		}

		return STORAGE_STATE_NULL;
	}

	public static String getExternalStorageDirectory() {
		// Any readable state, mounted or read-only, returns the path; only an unmounted card gives
		// null.
		if (getExternalStorageState() != STORAGE_STATE_NULL) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// SD Card unmounted
		return null;
	}

	public static String getCustomDirectory() {
		String ret = null;
		String packageName = mContext.getPackageName();
		if (packageName != null) {
			// For example package com.example.app gives ".com.example.app"; the result is
			// relative, so createDirectory rejects it unless it is joined to an absolute base.
			ret = "." + packageName;
		}

		return ret;
	}

	public static byte[] png2Bytes(String filename, boolean isJpeg, int quality) {
		byte[] ret = null;
		do {
			if (filename == null || filename.equals("")) {
				break;
			}

			// get the bitmap opts
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, opts);

			// caculate the inSampleSize
			caculateInSampleSize(opts, mFrameWidth, mFrameHeight);

			opts.inJustDecodeBounds = false;
			// reload the bitmap file
			Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);

			// The output format follows isJpeg, and the decoded bitmap is recycled after encoding.
			ret = png2Bytes(bitmap, isJpeg, quality, true);
		} while (false);
		return ret;
	}

	public static byte[] png2Bytes(Bitmap bitmap, boolean isJpeg, int quality,
			boolean isRecycle) {
		byte[] ret = null;
		if (bitmap == null) {
			return ret;
		}

		if (isJpeg) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// quality applies only to JPEG; PNG is lossless and is written with a fixed 100. A
			// failed compress leaves null.
			if (bitmap.compress(CompressFormat.JPEG, quality, bos)) {
				ret = bos.toByteArray();
			}

		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (bitmap.compress(CompressFormat.PNG, 100, bos)) {
				ret = bos.toByteArray();
			}

		}

		// A recycled bitmap must not be drawn or reused by the caller.
		if (isRecycle) {
			bitmap.recycle();
		}

		return ret;
	}

	public static Bitmap zoomImage(String filename) {
		Bitmap ret = null;

		do {
			if (filename == null || filename.equals("")) {
				break;
			}

			// get the bitmap opts
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, opts);

			// caculate the inSampleSize, and check need zoom or not
			int maxSize = mFrameWidth * mFrameHeight;
			if (maxSize < ZOOM_IMAGE_WIDTH * ZOOM_IMAGE_HEIGHT) {
				caculateInSampleSize(opts, mFrameWidth, mFrameHeight);
			} else {
				caculateInSampleSize(opts, ZOOM_IMAGE_WIDTH, ZOOM_IMAGE_HEIGHT);
			}

			opts.inJustDecodeBounds = false;
			// reload the bitmap file
			ret = BitmapFactory.decodeFile(filename, opts);
		} while (false);

		return ret;
	}

	public static byte[] thumbWithImage(String filename, int size) {
		byte[] ret = null;

		do {
			if (filename == null || filename.equals("")) {
				break;
			}

			// get the bitmap opts
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, opts);

			// caculate the inSampleSize
			int max = Math.max(opts.outWidth, opts.outHeight);
			int min = Math.min(opts.outWidth, opts.outHeight);

			// A size of 0 or less means 400. Sampling happens only when the long side exceeds
			// size: a 4000 by 3000 image with size 400 requests 400 by 300, which gives a sample
			// of 16, a 250 by 187 image, then JPEG at quality 60.
			if ( size <= 0) {
				size = THUMB_IMAGE_MAX;
			}
			if (size < max) {
				caculateInSampleSize(opts, size, (min * size / max));
			}

			opts.inJustDecodeBounds = false;
			// reload the bitmap file
			Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);

			ret = png2Bytes(bitmap, true, 60, true);
		} while (false);

		return ret;
	}

	/**
	 * Short sides are compared with short sides and long with long, so rotation does not matter. A
	 * zero or negative request leaves opts unchanged.
	 */
	private static void caculateInSampleSize(Options opts, int reqWidth,
			int reqHeight) {
		do {
			if (reqWidth <= 0 || reqHeight <= 0) {
				break;
			}

			int orgMin = Math.min(opts.outWidth, opts.outHeight);
			int orgMax = Math.max(opts.outWidth, opts.outHeight);
			int reqMin = Math.min(reqWidth, reqHeight);
			int reqMax = Math.max(reqWidth, reqHeight);

			// 判断图片宽高是否超过请求宽高
			if (!(reqMin < orgMin || reqMax < orgMax)) {
				// For example a 1000 by 800 image with a 2340 by 1080 request fits on both sides
				// and gets 1.
				opts.inSampleSize = 1;
				break;
			}

			// calculate the inSampleSize
			int t;
			// The tighter side decides: 3000 by 2000 against 2340 by 1080 gives ratios 0.54 and
			// 0.78, so 1 / 0.54 is about 1.85, which rounds up to 2.
			float fMinRatio = (float) reqMin / orgMin;
			float fMaxRatio = (float) reqMax / orgMax;
			float f = Math.min(fMinRatio, fMaxRatio);
			f = 1 / f;
			t = (int) Math.ceil(f);

			// 将t向上取整为2的幂
			t--;
			t |= t >>> 16;
			t |= t >>> 8;
			t |= t >>> 4;
			t |= t >>> 2;
			t |= t >>> 1;
			t++;

			opts.inSampleSize = t;
		} while (false);
	}
}
