/*
 * Decodes image bytes into a bitmap, scales it so it covers the whole screen, center-crops it to
 * the exact screen size and wraps it in a full-screen View held in a static field. A show call
 * adds that view to the activity's content layout on the UI thread, and a hide call removes it 100
 * ms later. The two static fields are shared by all three steps, so the image must be initialized
 * before it is shown. A hide clears the stored view, so the image must also be initialized again
 * after a hide.
 */
package com.veldatro.plugins.bgimageunity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class UnityBGImageManager {
	/**
	 * Built by initializeBackgroundImage, added by showBackgroudImage, and cleared only by the
	 * delayed removal in hideBackgroudImage while it is still the current view.
	 */
	private static View viewForBackground;
	private static final String TAG = "UnityBGImageManager->>";
	/**
	 * Set to true only on the UI thread, after the view is really added, and checked by show so
	 * the same view is not added twice.
	 */
	private static boolean isViewAlreadyShown;
	
	public static void initializeBackgroundImage(Context context,byte[] backgroundImageBytes)
	{
		if(isViewAlreadyShown)
		{
			hideBackgroudImage(context);
			// The old view is removed later; the new image can be shown at once.
			isViewAlreadyShown = false;
		}
		
		Bitmap backgroundImage = BitmapFactory.decodeByteArray(backgroundImageBytes, 0, backgroundImageBytes.length);
		
    	// Example: a 1000x500 image on a 1080x1920 screen gives 1080/1000 = 1.08 for the width and
    	// 1920/500 = 3.84 for the height, so 3.84 is chosen below.
    	float scaleFactorWidth = getScaleFactorWidth(context,backgroundImage.getWidth());
		float scaleFactorHeight = getScaleFactorHeight(context,backgroundImage.getHeight());

		// Use the larger factor so the image covers the whole screen.
		float scaleFactor = scaleFactorHeight > scaleFactorWidth ? scaleFactorHeight : scaleFactorWidth ;
		backgroundImage = Util.resizeBitmap(backgroundImage, scaleFactor);
		
		// The scaled image is at least screen-sized on one side, so the crop trims the overflow
		// and keeps the middle.
		backgroundImage = getCenterCroppedBitmap(backgroundImage,Util.getScreenWidth(context),Util.getScreenHeight(context)); 
		
		viewForBackground = new View(context);
		viewForBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		viewForBackground.setBackgroundDrawable(new BitmapDrawable(context.getResources(), backgroundImage));
	}
	public static void showBackgroudImage(final Context context)
	{
		// The context must be an Activity because of the cast below; in every other case only a
		// log line is written.
		if(viewForBackground != null && isViewAlreadyShown == false)
		{
			Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
					// Searching the content layout guards against adding the view twice when show
					// is called again before the first posted runnable has run.
					int backViewIndex = viewGroup.indexOfChild(viewForBackground);
					if(backViewIndex < 0)
					{
						viewGroup.addView(viewForBackground);
						isViewAlreadyShown = true;		
					}
				}
			});
		}
		else {
			printLog("viewForBackground is null");
		}
	}
	public static void hideBackgroudImage(Context context)
	{
		final Activity activity = (Activity) context;
		// The context must be an Activity; the runnable is posted through the content view, so it
		// runs on the UI thread.
		final ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// Removal of the view shown now runs on the UI thread 100 ms later. Unless a new image was
		// initialized since, it clears the view, so the image must be initialized again before the
		// next show.
		final View shownView = viewForBackground;
		viewGroup.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(viewGroup != null && shownView != null)
				{
					viewGroup.removeView(shownView);
					// The identity check keeps a view and flag set by a newer initialize call, so
					// only the view that was current at hide time is cleared.
					if(shownView == viewForBackground)
					{
						isViewAlreadyShown = false;	
						viewForBackground = null;
					}
				}
				
			}
		}, 100);
	}
	/**
	 * True from initializeBackgroundImage until the delayed removal of a hide of that image has run.
	 */
	public static boolean isImageAlreadyInitialized()
	{
		return viewForBackground != null;
	}
	private static float getScaleFactorWidth(Context context,int width)
	{
		// The float cast avoids integer division: 1080/1000 would give 1 instead of 1.08.
		float factor =  (float)Util.getScreenWidth(context) / width;
		printLog("baseWidth: "+width+",ScreenWidth: "+Util.getScreenWidth(context)+", ScaleFactorWidth: "+factor);
		return factor;
	}

	private static float getScaleFactorHeight(Context context,int height)
	{
		float factor =  (float)Util.getScreenHeight(context) / height;
		printLog("baseHeight: "+height+",ScreenHeight: "+Util.getScreenHeight(context)+", ScaleFactorHeight: "+factor);
		return factor;
	}
	/**
	 * Offsets are negative when the source is larger, which shifts it so its center lands on the
	 * target. For example, a 3840-wide source on a 1080-wide target gives (1080-3840)/2 = -1380.
	 * The input bitmap is recycled, so callers must use only the returned one.
	 */
	private static Bitmap getCenterCroppedBitmap(Bitmap bm, int newWidth, int newHeight) {
        // Draw the source centered onto a new bitmap of the target size
        Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (newWidth < bm.getWidth())?(newWidth -  bm.getWidth())/2:0;
        int top = (newHeight < bm.getHeight())?(newHeight - bm.getHeight())/2:0;
        canvas.drawBitmap(bm, left, top, paint);
        bm.recycle();
        
        return resizedBitmap;
        }
	
	private static void printLog(String log)
	{
		RGPluginsLog.importantLog(TAG,log);
	}
}
