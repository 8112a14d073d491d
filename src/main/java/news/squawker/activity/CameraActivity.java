package news.squawker.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import news.squawker.R;
import news.squawker.common.Helper;

/**
 * Takes a photo with the device camera and leaves the JPEG at the path in extra PHOTO_PATH.
 * RESULT_OK when it is saved; backing out leaves RESULT_CANCELED.
 */
public class CameraActivity extends CameraPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		showPreviewOn(R.id.camera_preview);

		final String photoPath = getIntent().getStringExtra("PHOTO_PATH");
		// Only the width is given here (250 dp). There is no class to start, so the listener set
		// below is the button's only click action.
		Helper.configureButton(this, R.id.btn_take_photo, null, -1, new String[] {"250"})
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// one capture at a time: the screen closes when the photo is saved
						view.setEnabled(false);
						camera.takePicture(null, null, new Camera.PictureCallback() {
							public void onPictureTaken(byte[] jpeg, Camera camera) {
								savePhoto(jpeg, photoPath);
							}
						});
					}
				});
	}

	/**
	 * Finishes whether or not the write worked. After an IOException the result is never set, so
	 * the caller sees RESULT_CANCELED.
	 */
	private void savePhoto(byte[] jpeg, String photoPath) {
		try (FileOutputStream photo = new FileOutputStream(photoPath)) {
			photo.write(jpeg);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e("SQUAWKER", "CameraActivity: savePhoto(), " + e.getMessage());
		}
		finish();
	}
}
