/*
 * Draws a spinning circle image with a fixed loading-text image on top, both scaled to one square
 * whose side comes from the circle's original width. The constructor decodes the two images, and
 * resetPosition places both at the same corner. drawProgressBar starts a background thread that
 * requests a redraw every 20 ms while shouldDraw is set, and each onDraw turns the circle one more
 * step. When shouldDraw is cleared, the thread posts one last redraw, which clears the canvas, and
 * then marks the bar as stopped.
 */
package com.veldatro.plugins.progressbar.monstertruck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarView_MT extends RGProgressBarView implements RGDebugTags{

	/**
	 * Degrees added to the angle on each frame. It starts at 1 and the constructor passes it
	 * through getScaledWidth, so the spin speed scales with the image size.
	 */
	private float degreeToRotate;
	private Bitmap bitmapCircle, bitmapLoadingText; 
	
	private float progressBarCenterX, progressBarCenterY;
	private Matrix matrixProgressBar, matrixLoadingText;
	
	/**
	 * This field is static, so every instance shares it, and each constructor overwrites it with
	 * its own circle's unscaled width before resizing.
	 */
	private static int baseProgressBarWidth;
	private float rotateDegrees;
	public int right;
	
	/**
	 * The constructor needs at least two byte arrays: index 0 holds the circle and index 1 holds
	 * the loading text.
	 */
	public ProgressBarView_MT(Context context, byte[]... listOfBytesOfAllImages) {
		super(context);
		degreeToRotate = 1.0f;
		matrixProgressBar = new Matrix();
		matrixLoadingText = new Matrix();
		
		// Load Circle
		bitmapCircle = BitmapFactory.decodeByteArray(listOfBytesOfAllImages[0], 0, listOfBytesOfAllImages[0].length);
		RGPluginsLog.importantLog("RG_Utils: ", "First Image Loaded Successfully, Height:" + bitmapCircle.getHeight());
		
		// Load Loading Text
		bitmapLoadingText = BitmapFactory.decodeByteArray(listOfBytesOfAllImages[1], 0, listOfBytesOfAllImages[1].length);
		RGPluginsLog.importantLog("RG_Utils: ", "Second Image Loaded Successfully, Height:" + bitmapLoadingText.getHeight());

		// The width is recorded before any resizing, and both images are then scaled from it, so
		// the text image becomes the same square as the circle whatever its own size.
		baseProgressBarWidth = bitmapCircle.getWidth();
				
		degreeToRotate = getScaledWidth(degreeToRotate);
		
		bitmapCircle = resizeProgressBarImage(bitmapCircle, context);
		bitmapLoadingText = resizeProgressBarImage(bitmapLoadingText, context);
		
		// This is the rotation pivot in the scaled bitmap's own coordinates; for example, a 120 px
		// square turns about (60, 60).
		progressBarCenterX = bitmapCircle.getWidth()/2.0f;
		progressBarCenterY = bitmapCircle.getHeight()/2.0f;
	}

	/*************************************************************************************************
	 * The loading text image is scaled to the circle's size and drawn at the same
	 * upper left corner as the circle, so place the text accordingly inside that image
	 ************************************************************************************************/
	@Override
	public void resetPosition(String position, int padding) {
		padding = (int) getScaledWidth(padding);
		
		// setPosition in the parent fills bitmapLeft and bitmapTop from the circle's size. The
		// text never rotates, so its matrix is only translated here, and until this runs it stays
		// identity and the text draws at the view's origin.
		setPosition(bitmapCircle, position, padding);
		matrixLoadingText.reset();
		matrixLoadingText.postTranslate(bitmapLeft, bitmapTop);
	}
	
	@Override
	public void drawProgressBar() {
		// Set before the thread starts, so a stop that comes before the thread runs is not undone.
		shouldDraw = true;
		isProgressBarRunning = true;
		new Thread(new Runnable() {
			int sleepTimeValue = 20;
			public void run() {
				// The loop polls shouldDraw every 20 ms, which gives about 50 frames a second.
				// postInvalidate is used because this is not the UI thread.
				while(shouldDraw) {
					try {
						Thread.sleep(sleepTimeValue);
						postInvalidate();
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				// One last redraw after the loop lets onDraw take its else branch and wipe the
				// canvas; isProgressBarRunning is cleared only after that request is posted.
				postInvalidate();
				isProgressBarRunning = false;
			}
		}).start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(shouldDraw) {
			matrixProgressBar.reset();
			// The matrix is rebuilt each frame: first a rotation about the image's own centre,
			// then a move to the screen position. Swapping the two steps would put the pivot in
			// the wrong place.
			matrixProgressBar.postRotate(rotateDegrees,progressBarCenterX, progressBarCenterY);
			matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
			canvas.drawBitmap(bitmapCircle, matrixProgressBar, paintBitmap);
			// The angle keeps growing; with a step of 1.0 it reaches 360 after 360 frames, which
			// looks the same as 0.
			rotateDegrees = rotateDegrees + degreeToRotate;
			canvas.drawBitmap(bitmapLoadingText, matrixLoadingText, paintBitmap);
		} else {
			// CLEAR with a transparent colour erases whatever the view last drew.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}
	
	/**
	 * The result is always a square of side getScaledWidth(baseProgressBarWidth), so an input that
	 * is not square gets stretched.
	 */
	private Bitmap resizeProgressBarImage(Bitmap bitmap, Context context) {
		return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(baseProgressBarWidth), (int) getScaledWidth(baseProgressBarWidth), true);
	}
}
