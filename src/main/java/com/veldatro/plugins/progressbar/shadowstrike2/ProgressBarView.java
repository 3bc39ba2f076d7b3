/*
 * Spins a single image near the top-right corner of the screen. The constructor decodes the first
 * byte array and scales it to a square based on its own width. It then fixes the left edge at the
 * screen width minus the image width minus a scaled padding of 5. drawProgressBar starts a thread
 * that requests a redraw every 20 ms while shouldDraw stays set, and each onDraw adds 4 degrees to
 * the angle. resetPosition has an empty body, so the position set in the constructor is kept.
 */
package com.veldatro.plugins.progressbar.shadowstrike2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/***********************************************************************************************************
 * Draws a circle bound image on the right side of the screen and rotates it
 * around its own center point, where
 *    centerX = bitmap.getWidth()/2, centerY = bitmap.getHeight()/2
 **********************************************************************************************************/
public class ProgressBarView extends RGProgressBarView implements RGDebugTags{

	private float rotateDegrees;
	private Bitmap bitmapProgressBar; 
	/**
	 * bitmapTop is never assigned, so it stays 0 and the image sits at the very top edge.
	 */
	private int padding, bitmapLeft, bitmapTop;
	
	private Matrix matrixProgressBar;
	private float progressBarCenterX, progressBarCenterY;

	/**
	 * This field is static and shared by all instances; each constructor overwrites it before
	 * scaling.
	 */
	private static int baseProgressBarWidth;
	public int right;
	
	public ProgressBarView(Context context, byte[]... listOfBytesOfAllImages) {
		super(context);
		padding = 5;
		matrixProgressBar = new Matrix();
		bitmapProgressBar = BitmapFactory.decodeByteArray(listOfBytesOfAllImages[0], 0, listOfBytesOfAllImages[0].length);
		RGPluginsLog.importantLog("RG_Utils: ", "First Image Loaded Successfully, Height:" + bitmapProgressBar.getHeight());
		baseProgressBarWidth = bitmapProgressBar.getWidth();

		// The padding is scaled before it is used in the left-edge calculation.
		padding = (int)getScaledWidth(padding);
		bitmapProgressBar = resizeProgressBarImage(bitmapProgressBar, context);
		
		progressBarCenterX = bitmapProgressBar.getWidth()/2.0f;
		progressBarCenterY = bitmapProgressBar.getHeight()/2.0f;
		
		// For example, a screen 1080 px wide, a 120 px image and a scaled padding of 8 give a left
		// edge of 952.
		bitmapLeft = Util.getScreenWidth(context) - bitmapProgressBar.getWidth() - padding;
	}
	
	@Override
	public void resetPosition(String position, int padding) {
		
	}
	
	@Override
	public void drawProgressBar() {
		// Set before the thread starts, so a stop that comes before the thread runs is not undone.
		shouldDraw = true;
		new Thread(new Runnable() {
			int sleepTimeValue = 20;
			public void run() {
				// Once shouldDraw is cleared, the loop ends without posting another redraw, and
				// any later onDraw draws nothing.
				while(shouldDraw) {
					try {
						Thread.sleep(sleepTimeValue);
						postInvalidate();
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(shouldDraw) {
			matrixProgressBar.reset();
			matrixProgressBar.postRotate(rotateDegrees,progressBarCenterX, progressBarCenterY);
			matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
			canvas.drawBitmap(bitmapProgressBar, matrixProgressBar, paintBitmap);
			// The 4-degree step is fixed and not scaled; at about 50 frames a second that is
			// roughly 200 degrees per second.
			rotateDegrees = rotateDegrees + 4.0f;	
		}
	}
	
	private Bitmap resizeProgressBarImage(Bitmap bitmap, Context context) {
		return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(baseProgressBarWidth), (int) getScaledWidth(baseProgressBarWidth), true);
	}
}
