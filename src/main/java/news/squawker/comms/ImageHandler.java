/*
 * Turns the result of a camera or gallery request into a file the app can send, and shows a toast
 * for each cancelled or failed capture or selection. The constructor stores the form and the media
 * URI in static fields, which getImageFile and getCameraPhotoOrientation then read. An instance
 * must therefore be built before either method is used, and a newer instance replaces those values
 * for every caller. For a still image, getImageFile derives a new file name and hands the URI to
 * storeReducedImage, which writes a smaller, low-quality JPEG copy; a video file is returned as
 * captured. getOutputMediaFile and getOutputMediaFileUri create timestamped target names under the
 * public Pictures directory.
 */
package news.squawker.comms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import news.squawker.activity.ShowSquawkSendForm;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;

public class ImageHandler {
	private static ShowSquawkSendForm sssf;
	public static Uri fileUri;
	int imageRotation = 0;

	public ImageHandler(ShowSquawkSendForm sssf, Uri fileUri) {
		ImageHandler.sssf = sssf;
		ImageHandler.fileUri = fileUri;
		getCameraPhotoOrientation();
	}

	public File getImageFile(ContentResolver contentResolver, int requestCode, int resultCode) {
		String fullPhotoPath = "";
		String currentFilePath = "";

		// A content URI is resolved to a filesystem path through the DATA column. If the query
		// gives no cursor, no row or a null value, the path stays empty. Any other scheme uses the
		// URI path directly.
		if (fileUri != null && "content".equals(fileUri.getScheme())) {
			Cursor cursor = contentResolver.query(fileUri,
					new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && cursor.getColumnCount() > 0 && !cursor.isNull(0)) {
						currentFilePath = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		} else {
			currentFilePath = fileUri.getPath();
		}

		// Capture image
		if (requestCode == 100 && resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toaster.displayMessage(sssf, "Image capture cancelled by user.", Toast.LENGTH_SHORT);
			} else {
				Toaster.displayMessage(sssf, "Image capture failed.", Toast.LENGTH_LONG);
			}
		}

		// Capture video
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				Toaster.displayMessage(sssf, "Video saved to:\n" + currentFilePath, Toast.LENGTH_SHORT);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toaster.displayMessage(sssf, "Video capture cancelled by user.", Toast.LENGTH_SHORT);
			} else {
				Toaster.displayMessage(sssf, "Video capture failed.", Toast.LENGTH_LONG);
			}
		}

		// Select a picture
		if (requestCode == 300 && resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toaster.displayMessage(sssf, "Picture select cancelled by user.", Toast.LENGTH_SHORT);
			} else {
				Toaster.displayMessage(sssf, "Picture select failed.", Toast.LENGTH_LONG);
			}
		}

		// Reduce large image here and store
		File savedImageFile = null;
		// Both branches need RESULT_OK, so a non-OK result for any request code falls through and
		// null is returned.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			// A video is not reduced: the captured file itself is kept
			savedImageFile = new File(currentFilePath);
		} else if (resultCode == Activity.RESULT_OK) {

			// The reduced name is the last path segment prefixed with SML_. For example, a path
			// ending in /media/42 gives SML_42.jpg, one ending in /IMG_a.jpg gives SML_IMG_a.jpg,
			// and a path with no slash gives SML_.jpg.
			int lastSlashPosition = fileUri.getPath().lastIndexOf('/');
			String fileNameForReducedImage = "";
			if (lastSlashPosition != -1) {
				fileNameForReducedImage = fileUri.getPath().substring(lastSlashPosition + 1);
			}

			fileNameForReducedImage = "SML_" + fileNameForReducedImage;
			if (fileNameForReducedImage.indexOf('.') == -1) {
				// a content address has no extension; the reduced image is a JPEG
				fileNameForReducedImage += ".jpg";
			}
			fullPhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ File.separator + "MyCameraApp" + File.separator + fileNameForReducedImage;

			Helper.logDebug("SQUAWKER", "ImageHandler: getImageFile(), fileUri = " + fileUri + ", fullPhotoPath = " + fullPhotoPath);
			
			// A failed save leaves the result null, the same as a cancelled request.
			if (storeReducedImage(sssf, fileUri, fullPhotoPath)) {
				savedImageFile = new File(fullPhotoPath);
			}
		}

		return savedImageFile;
	}

	/** True when the reduced image is saved at fullPhotoPath. */
	public static boolean storeReducedImage(Context context, Uri fileUri, String fullPhotoPath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// An inSampleSize of 2 keeps every second pixel in each direction, so a 4000x3000
			// source decodes to 2000x1500, a quarter of the memory.
			options.inSampleSize = 2;

			Bitmap bitmapReduced;

			// The input stream is closed before the file is written. Any exception from opening,
			// decoding or writing is caught below and reported as false.
			try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {
				bitmapReduced = BitmapFactory.decodeStream(inputStream, null, options);
			}

			// Parent folders are created first so the output stream can open. If they still cannot
			// be made, the FileOutputStream constructor throws and the method returns false.
			new File(fullPhotoPath).getParentFile().mkdirs();
			boolean saved;
			try (FileOutputStream fileOutputStream = new FileOutputStream(fullPhotoPath)) {
				// JPEG quality 20 of 100 favours a small file over detail; saved is whatever
				// compress reports.
				saved = bitmapReduced.compress(Bitmap.CompressFormat.JPEG, 20, fileOutputStream);
			}
			
			bitmapReduced.recycle();
			return saved;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image (type 1) or video (type 2) */
	public static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// Null is returned here and for an unknown type; getOutputMediaFileUri passes the
			// result straight to Uri.fromFile.
			if (!mediaStorageDir.mkdirs()) {
				Log.e("SQUAWKER", "ImageHandler: getOutPutMediaFile(), failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_S").format(new Date());
		File mediaFile;
		// The timestamp includes milliseconds (pattern S), so two files of one type made in the
		// same second still get different names. Type 1 gives IMG_<stamp>.jpg, type 2 gives
		// VID_<stamp>.mp4, and any other type gives null.
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	public int getCameraPhotoOrientation() {
		int rotate = 0;
		try {
			// EXIF is read from the URI path as a file. Any exception is caught and leaves rotate
			// at 0.
			sssf.getContentResolver().notifyChange(fileUri, null);
			ExifInterface exif = new ExifInterface(fileUri.getPath());

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			
			Helper.logDebug("SQUAWKER", "ImageHandler: getCameraPhotoOrientation(), fileUri = " + fileUri + ", orientation = " + orientation);

			// Only the three rotation tags map to degrees, e.g. ORIENTATION_ROTATE_90 gives 90.
			// Normal, flipped or missing orientation stays 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}

}
