/*
 * Robolectric tests of UnityBGImageManager through an activity's content view. They check that an
 * image appears only after initialize and is scaled and cropped to fill the screen. They also
 * check that hiding removes it and clears the initialized state after a 100 ms delay, and that a
 * second initialize while shown replaces the image.
 */
package com.veldatro.plugins.bgimageunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.veldatro.plugins.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityBGImageManagerTest {

    @Test
    public void imageCoversTheScreenCroppedCentredUntilHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        UnityBGImageManager.showBackgroudImage(activity);
        assertEquals("nothing to show before initialize", 0, content.getChildCount());

        // Wider than the screen: red, green and blue thirds; the centred crop keeps the green.
        UnityBGImageManager.initializeBackgroundImage(activity, TestSupport.png(300, 100, Color.RED, Color.GREEN, Color.BLUE));
        UnityBGImageManager.showBackgroudImage(activity);
        // The shown view is the content's first child, and the fitted image is its background
        // drawable.
        Bitmap shown = ((BitmapDrawable) content.getChildAt(0).getBackground()).getBitmap();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        // Scaled to the screen height H, the image is 3H wide and its green third spans H around
        // the centre. A centred crop no wider than H therefore shows green at both edge columns.
        assertEquals(Color.GREEN, shown.getPixel(0, height / 2));
        assertEquals(Color.GREEN, shown.getPixel(width - 1, height / 2));

        UnityBGImageManager.hideBackgroudImage(activity);
        // Idling 99 ms and then 1 ms more fixes the removal at exactly 100 ms after hide. At 99 ms
        // the image is still initialized; at 100 ms the view is gone and the flag is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(UnityBGImageManager.isImageAlreadyInitialized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, content.getChildCount());
        assertFalse(UnityBGImageManager.isImageAlreadyInitialized());
    }

    @Test
    public void initializingAgainWhileShownReplacesTheImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        UnityBGImageManager.initializeBackgroundImage(activity, TestSupport.png(10, 10, Color.YELLOW));
        UnityBGImageManager.showBackgroudImage(activity);
        UnityBGImageManager.initializeBackgroundImage(activity, TestSupport.png(10, 10, Color.CYAN));
        UnityBGImageManager.showBackgroudImage(activity);
        // Idling runs any main-looper work posted by the two shows. One child with a cyan pixel
        // shows that the second image replaced the first rather than adding a view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, content.getChildCount());
        assertEquals(Color.CYAN, ((BitmapDrawable) content.getChildAt(0).getBackground()).getBitmap().getPixel(0, 0));
        // The image stays initialized while it is shown; only a hide clears it, after its delay.
        assertTrue(UnityBGImageManager.isImageAlreadyInitialized());

        UnityBGImageManager.hideBackgroudImage(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0, content.getChildCount());
        assertFalse(UnityBGImageManager.isImageAlreadyInitialized());
    }
}
