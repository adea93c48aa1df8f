/*
 * Exercises the image picker device request under Robolectric: the request starts a pick activity,
 * the test feeds it picked, cancelled and missing files, and reads the path the app reports back.
 * A second test calls the thumbnail helper directly on generated PNGs.
 */
package com.k3k.device.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.k3k.AppTest;
import com.k3k.lib.base.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics make Bitmap really encode and decode pixels, which the size and MIME checks
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest extends AppTest {
	/**
	 * Writes a blank ARGB PNG named like 900x600.png into external storage and returns its
	 * absolute path.
	 */
	private static String png(int width, int height) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), width + "x" + height + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * The picker's outcome arrives as a device response, not as the request's return value, so
	 * this reads params.path from the latest one.
	 */
	private static String pickedPath() throws Exception {
		return new JSONObject(lastDeviceResponse()).getJSONObject("params").getString("path");
	}

	@Test
	public void picksScalesAndSavesAsJpeg() throws Exception {
		String image = png(900, 600);
		assertEquals("true", device("ImagePicker", 101, "{}"));
		ShadowActivity activity = shadowOf(controller.get());
		ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The app answers a picked file URI with a JPEG of its own under a hidden game folder.
		activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image))));
		String saved = pickedPath();
		assertTrue(saved.startsWith(Environment.getExternalStorageDirectory() + "/.com.k3k.game/"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeFile(saved, options);
		assertEquals("image/jpeg", options.outMimeType);

		// A cancelled pick and an unreadable file both report an empty path instead of failing.
		activity.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", pickedPath());
		activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/none.png"))));
		assertEquals("", pickedPath());
		assertEquals("false", device("ImagePicker", 102, "{}"));
	}

	@Test
	public void thumbIsJpegSampledByPowersOfTwo() throws Exception {
		// 2000x1000 into 400x200 needs 1/5, rounded up to a sample size of 8: 250x125
		String big = png(2000, 1000);
		// A size of 0 is expected to give the same 250x125 as 400.
		for (int size : new int[] {400, 0}) {
			byte[] thumb = Utils.thumbWithImage(big, size);
			Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			assertEquals(250, bitmap.getWidth());
			assertEquals(125, bitmap.getHeight());
			// Every JPEG starts with the marker byte 0xFF, so this checks the encoding, not only
			// the size.
			assertEquals((byte) 0xFF, thumb[0]);
		}
		// An image already inside the bound keeps its size: 300x200 against 400 is not sampled
		// down.
		byte[] small = Utils.thumbWithImage(png(300, 200), 400);
		assertEquals(300, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
	}
}
