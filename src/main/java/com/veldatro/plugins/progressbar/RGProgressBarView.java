package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import com.veldatro.plugins.utilities.Util;

/**
 * The view that every spinner extends. Sizes are given for a reference screen width and scaled to
 * this screen.
 */
public abstract class RGProgressBarView extends View {
	/**
	 * The screen width, in pixels, that the spinners' images and steps are made for.
	 */
	private static final float REFERENCE_SCREEN_WIDTH = 1280.0f;

	protected int bitmapLeft, bitmapTop;
	protected volatile boolean shouldDraw, isProgressBarRunning;
	protected Paint paintBitmap;

	public RGProgressBarView(Context context) {
		super(context);
		paintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * A length given for the reference screen width, scaled to this screen's width.
	 */
	public float getScaledWidth(float width) {
		return width * Util.getScreenWidth(getContext()) / REFERENCE_SCREEN_WIDTH;
	}

	/**
	 * Places the bitmap at the named place: "TopLeft", "TopRight", "BottomLeft", "BottomRight"
	 * (any case) or, for any other name, the centre. At a corner it keeps the padding from both
	 * edges; the centre ignores the padding.
	 */
	public void setPosition(Bitmap bitmap, String position, int padding) {
		int screenWidth = Util.getScreenWidth(getContext());
		int screenHeight = Util.getScreenHeight(getContext());
		String place = position == null ? "" : position.toLowerCase();
		int right = screenWidth - bitmap.getWidth() - padding;
		int bottom = screenHeight - bitmap.getHeight() - padding;
		if(place.equals("topleft")) {
			bitmapLeft = padding;
			bitmapTop = padding;
		} else if(place.equals("topright")) {
			bitmapLeft = right;
			bitmapTop = padding;
		} else if(place.equals("bottomleft")) {
			bitmapLeft = padding;
			bitmapTop = bottom;
		} else if(place.equals("bottomright")) {
			bitmapLeft = right;
			bitmapTop = bottom;
		} else {
			bitmapLeft = (screenWidth - bitmap.getWidth()) / 2;
			bitmapTop = (screenHeight - bitmap.getHeight()) / 2;
		}
	}

	public abstract void resetPosition(String position, int padding);

	public abstract void drawProgressBar();

	/**
	 * Ends the drawing loop that drawProgressBar started.
	 */
	public void stopProgressBar() {
		shouldDraw = false;
	}
}
