/*
 * Opening the camera and getting a drawing surface happen in either order, so each side checks the
 * other: onResume starts the preview only if surfaceCreated already set hasSurface, and
 * surfaceCreated starts it only if a camera is open. onPause detaches the frame callback and
 * releases the camera, so every resume opens it afresh. Frames are decoded by one shared
 * QRCodeReader.
 */
package com.talrezo.dailydata.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;

import java.io.IOException;

/**
 * QR code scanner. The camera preview is shown on the layout's SurfaceView and every preview frame
 * (NV21, whose first width*height bytes are the luminance) is decoded as a QR code. The first code
 * read ends the screen with RESULT_OK and the code's text as the result Intent's data; Back ends
 * it with RESULT_CANCELED. The camera is held only between onResume and onPause.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; tells onResume whether the preview
	 * can start at once or must wait for the surface.
	 */
	private boolean hasSurface;
	private TextView statusView;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		statusView = (TextView) findViewById(R.id.status_view);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws RuntimeException when the camera cannot be connected, for example
			// when another app holds it; the error is logged and camera stays null.
			camera = Camera.open();
		} catch (RuntimeException e) {
			DataLog.error("camera open failed: " + e);
		}
		// open() gives null when the device has no back camera.
		if (camera == null) {
			statusView.setText(R.string.scan_error_message);
			return;
		}
		// Read once per open and used by onPreviewFrame to size the luminance plane of every
		// frame, e.g. a 640x480 preview reads the first 307200 bytes.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Detaching the callback first stops frames arriving for a released camera; setting
			// camera to null makes surfaceCreated skip the preview until the next onResume.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			DataLog.error("camera preview failed: " + e);
			statusView.setText(R.string.scan_error_message);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview keeps the camera's own size; the SurfaceView scales it.
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
				previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
			return;
		} finally {
			// Reset in finally so the reader is cleared after both a miss and a hit.
			reader.reset();
		}
		DataLog.debug("scan result: " + result.getText());
		// Removing the callback stops later frames from decoding again and calling setResult a
		// second time while the activity finishes.
		cam.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.setData(Uri.parse(result.getText()));
		setResult(RESULT_OK, intent);
		finish();
	}
}
