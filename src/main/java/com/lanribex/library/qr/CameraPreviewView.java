package com.lanribex.library.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Shows camera preview to allow if the frame of the preview is correctly positioned to indicate the QR code position
 *
 */
public class CameraPreviewView extends SurfaceView {

	private Matrix matrix;
	private Rect destRect;
	private boolean prepared;
	private int displayWidth;
	private int displayHeight;
	private Context context;

	/**
	 * Constructor
	 * @param context Context of the object
	 * @param attrs Attributes
	 */
	public CameraPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Must run before prepare, which reads displayWidth and displayHeight.
		setDisplay();

		prepared = false;
		prepare();
	}

	/**
	 * Draws the SurfaceView onto a given canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until the rotation matrix exists.
		if (prepared) {
			canvas.setMatrix(matrix);
			super.onDraw(canvas);
		}
	}

	private void prepare() {
		destRect = new Rect();
		// Width and height are swapped because the content is rotated by 270 degrees.
		destRect.set(0, 0, displayHeight, displayWidth);

		matrix = new Matrix();
		// Both calls are pre-operations, so points are rotated first and then shifted down by
		// displayHeight.
		matrix.preTranslate(0, displayHeight);
		matrix.preRotate(270);

		prepared = true;
	}

	/**
	 * Reads the current display values and saves them
	 */
	public void setDisplay() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
	}

}
