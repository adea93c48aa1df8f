package com.k3k.device.extend;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.k3k.lib.base.Utils;
import com.k3k.lib.responder.Responder;

import java.io.File;

import org.json.JSONObject;

/**
 * Responder that lets the player pick an image from the system's picker; the picked image is
 * scaled, saved as JPEG under the app's custom directory and its path sent back.
 */
public class ImagePicker extends Responder {
	private static final String RESPONDER_NAME = "ImagePicker";
	private static final int REQUEST_TYPE_PICK = 101;
	/**
	 * Must differ from the codes of other responders, since each of them sees every activity
	 * result.
	 */
	private static final int REQUEST_CODE_PICK = 0x6b33;
	private static final String KEY_PATH = "path";
	private static final int JPEG_QUALITY = 80;

	@Override
	protected String getName() {
		return RESPONDER_NAME;
	}

	@Override
	public String handleRequest(int type, JSONObject parameters) {
		if (type != REQUEST_TYPE_PICK) {
			// Any other type is refused; "true" below means only that the picker was opened, and
			// the path comes later through sendResponse.
			return "false";
		}

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mContext.startActivityForResult(intent, REQUEST_CODE_PICK);
		return "true";
	}

	/**
	 * Answers with an empty path when the pick was cancelled or the image can't be read or
	 * written.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ResponderManager hands every activity result to every responder, so results of other
		// requests are ignored here.
		if (requestCode != REQUEST_CODE_PICK) {
			return;
		}

		String path = "";
		Uri uri = data == null ? null : data.getData();
		if (resultCode == Activity.RESULT_OK && uri != null) {
			// a file uri holds the path itself, a content uri gives it through the media store
			String picked = uri.getPath();
			if (!"file".equals(uri.getScheme())) {
				// Stays null when the media store has no row for the uri.
				picked = null;
				Cursor cursor = mContext.getContentResolver().query(uri,
						new String[] {MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						picked = cursor.getString(0);
					}
					cursor.close();
				}
			}

			byte[] jpeg = Utils.png2Bytes(Utils.zoomImage(picked), true, JPEG_QUALITY, true);
			String directory = Utils.getExternalStorageDirectory() + File.separator + Utils.getCustomDirectory();
			// Named by the current time in milliseconds; two picks in the same millisecond write
			// the same file.
			String filename = System.currentTimeMillis() + ".jpg";
			if (Utils.writeFile(directory, filename, jpeg)) {
				path = directory + File.separator + filename;
			}
		}

		// Sent for every pick result, cancelled ones too, so the engine always gets an answer to
		// type 101.
		sendResponse(REQUEST_TYPE_PICK, "", new String[] {KEY_PATH}, new Object[] {path});
	}
}
