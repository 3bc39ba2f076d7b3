package com.veldatro.plugins.progressbar;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.monstertruck.ProgressBarView_MT;
import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;
import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Unity's start of the loading spinners. The context must be the game's Activity.
 */
public class RGProgressBar {
	private static RGProgressBarView progressBarView;

	/**
	 * Shows a spinner over the activity's content view and sets it going. A second show replaces
	 * the first.
	 *
	 * @param kind "monstertruck": the circle and the loading text at the named position, with the
	 *             padding; "shadowstrike2": the circle at the right edge (position, padding and
	 *             the loading text are not used)
	 */
	public static void showProgressBar(final Context context, final String kind, final byte[] circleImage,
			final byte[] loadingTextImage, final String position, final int padding) {
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeProgressBar(activity);
				if(kind.equalsIgnoreCase("monstertruck")) {
					progressBarView = new ProgressBarView_MT(activity, circleImage, loadingTextImage);
				} else if(kind.equalsIgnoreCase("shadowstrike2")) {
					progressBarView = new ProgressBarView(activity, circleImage);
				} else {
					RGPluginsLog.d("RGProgressBar()->>Unknown spinner: " + kind);
					return;
				}
				getContentView(activity).addView(progressBarView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				progressBarView.resetPosition(position, padding);
				progressBarView.drawProgressBar();
			}
		});
	}

	/**
	 * Stops the spinner's drawing and removes its view.
	 */
	public static void hideProgressBar(final Context context) {
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeProgressBar(activity);
			}
		});
	}

	private static void removeProgressBar(Activity activity) {
		if(progressBarView != null) {
			progressBarView.stopProgressBar();
			getContentView(activity).removeView(progressBarView);
			progressBarView = null;
		}
	}

	private static ViewGroup getContentView(Activity activity) {
		return (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}
}
