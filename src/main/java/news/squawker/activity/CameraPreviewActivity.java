package news.squawker.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * An activity that holds the camera while it is in front and shows its preview on a SurfaceView.
 */
public abstract class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Only set between onResume and onPause. It is null while the activity is paused.
	 */
	protected Camera camera;

	// The preview surface while it exists; the camera opened on resume shows its preview there once set up
	private SurfaceHolder previewHolder;

	protected void showPreviewOn(int surfaceViewId) {
		((SurfaceView) findViewById(surfaceViewId)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A surface that survived the pause gets no new surfaceCreated, so the preview is attached
		// here to the camera just opened in onResume.
		if (previewHolder != null) {
			surfaceCreated(previewHolder);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released on every pause so the camera is free while another activity is in front.
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept even when attaching fails, so the next resume tries again.
		previewHolder = holder;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("SQUAWKER", getClass().getSimpleName() + ": surfaceCreated(), " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so onPostResume never hands a destroyed surface to the camera.
		previewHolder = null;
	}
}
