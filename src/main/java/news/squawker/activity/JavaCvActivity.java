/*
 * Streams the camera preview live. On resume it sets a 320x240 preview, registers itself for every
 * preview frame and starts an FFmpeg recorder that sends H.264 in an FLV container to the URL in
 * extra STREAM_URL, and each frame is then passed to the recorder as NV21 bytes. The camera is
 * opened in CameraPreviewActivity.onResume, so super.onResume() must run before the camera is
 * touched.
 */
package news.squawker.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.nio.ByteBuffer;

import news.squawker.R;
import news.squawker.common.Toaster;

/**
 * The live video: sends the camera's preview frames to the URL in extra STREAM_URL
 * until the user leaves the screen.
 */
public class JavaCvActivity extends CameraPreviewActivity implements Camera.PreviewCallback {

	private static final int WIDTH = 320, HEIGHT = 240, FRAME_RATE = 30;

	private FFmpegFrameRecorder recorder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.java_cv);
		showPreviewOn(R.id.video_preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		camera.setParameters(parameters);
		camera.setPreviewCallback(this);

		// The last argument is the audio channel count, so 0 means only video is sent.
		recorder = new FFmpegFrameRecorder(getIntent().getStringExtra("STREAM_URL"), WIDTH, HEIGHT, 0);
		recorder.setFormat("flv");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		recorder.setFrameRate(FRAME_RATE);
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			Log.e("SQUAWKER", "JavaCvActivity: onResume(), " + e.getMessage());
			Toaster.displayMessage(this, "ERROR: Video stream not started.", Toast.LENGTH_LONG);
			// With a null recorder, onPreviewFrame drops every frame: the preview still shows but
			// nothing is sent.
			recorder = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (recorder != null) {
			try {
				recorder.recordImage(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 2, WIDTH, avutil.AV_PIX_FMT_NV21, ByteBuffer.wrap(data));
			} catch (FrameRecorder.Exception e) {
				Log.e("SQUAWKER", "JavaCvActivity: onPreviewFrame(), " + e.getMessage());
			}
		}
	}

	@Override
	protected void onPause() {
		// Unhooked before super.onPause() releases and nulls the camera, so no frame arrives once
		// the camera is released.
		camera.setPreviewCallback(null);
		super.onPause();
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				Log.e("SQUAWKER", "JavaCvActivity: onPause(), " + e.getMessage());
			}
			recorder = null;
		}
	}
}
