/*
 * Tests the progress spinner: showProgressBar adds an RGProgressBarView to the activity's content
 * view, scaled against a 1280-pixel reference width, and a drawing loop turns a circle bitmap
 * until hideProgressBar removes the view and clears shouldDraw. Frames are captured by drawing
 * into a plain Canvas and reading Robolectric's shadow description, one line per bitmap drawn with
 * its transformation. Screen width and height come from Util, so expected positions are computed
 * from them.
 */
package com.veldatro.plugins.progressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import com.veldatro.plugins.TestSupport;
import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;
import com.veldatro.plugins.utilities.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RGProgressBarTest {
    private Activity activity;
    private ViewGroup content;
    private int width, height;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        width = Util.getScreenWidth(activity);
        height = Util.getScreenHeight(activity);
    }

    /** Waits for the spinner's drawing loop, then draws one frame: what each bitmap drawn went through. */
    private static String[] frameOf(RGProgressBarView view) throws InterruptedException {
        // shouldDraw turns true once the drawing loop runs. There is no timeout, so a loop that
        // never starts hangs the test.
        while (!view.shouldDraw) {
            Thread.sleep(10);
        }
        Canvas canvas = new Canvas();
        view.draw(canvas);
        // Each line describes one bitmap drawn and ends with its matrix, such as "post=[rotate
        // ..., translate x y]]".
        return shadowOf(canvas).getDescription().split("\n");
    }

    private void assertSpinsAt(RGProgressBarView view, float left, float top) throws InterruptedException {
        String[] frame = frameOf(view);
        // The first bitmap drawn is the circle: rotated, then translated to the given left and top
        // as floats.
        assertTrue(frame[0], frame[0].matches(".*post=\\[rotate .*, translate " + left + " " + top + "]]"));
        // A second frame has a different rotation, which shows the angle advances between draws.
        assertNotEquals("the circle turns from frame to frame", frame[0], frameOf(view)[0]);
        RGProgressBar.hideProgressBar(activity);
        assertEquals(0, content.getChildCount());
        assertFalse(view.shouldDraw);
    }

    @Test
    public void monstertruckSpinnerTurnsItsCircleUnderTheTextAtItsCorner() throws Exception {
        // 512 wide on the 1280 reference: a quarter of the screen's width; padding 40 likewise.
        RGProgressBar.showProgressBar(activity, "monstertruck", TestSupport.png(512, 512, Color.RED),
                TestSupport.png(512, 512, Color.BLUE), "BottomRight", 40);
        RGProgressBarView view = (RGProgressBarView) content.getChildAt(0);
        // At width 1280 this gives size 512 and padding 40, so bitmapLeft is 1280 - 512 - 40 =
        // 728.
        int size = width * 512 / 1280, padding = width * 40 / 1280;
        assertEquals(width - size - padding, view.bitmapLeft);
        assertEquals(height - size - padding, view.bitmapTop);
        // The second bitmap drawn is the text image, only translated to the same corner, so it
        // lands over the circle.
        String text = frameOf(view)[1];
        assertTrue(text, text.endsWith("post=[translate " + (float) view.bitmapLeft + " " + (float) view.bitmapTop + "]]"));
        assertSpinsAt(view, view.bitmapLeft, view.bitmapTop);
    }

    @Test
    public void shadowstrike2SpinnerTurnsItsCircleAtTheRightEdge() throws Exception {
        // No text image, position or padding. The circle sits at the top right, inset by 5
        // reference pixels: at width 1280, left is 1280 - 512 - 5 = 763.
        RGProgressBar.showProgressBar(activity, "shadowstrike2", TestSupport.png(512, 512, Color.RED), null, null, 0);
        RGProgressBarView view = (RGProgressBarView) content.getChildAt(0);
        assertSpinsAt(view, width - width * 512 / 1280 - (int) (5 * width / 1280f), 0);
    }

    @Test
    public void hidingRightAfterShowingStopsEitherSpinner() throws Exception {
        byte[] image = TestSupport.png(64, 64, Color.RED);
        for (String kind : new String[] {"monstertruck", "shadowstrike2"}) {
            RGProgressBar.showProgressBar(activity, kind, image, image, "Center", 0);
            RGProgressBarView view = (RGProgressBarView) content.getChildAt(0);
            RGProgressBar.hideProgressBar(activity);
            // Gives a drawing loop started by the show time to run and see the hide before
            // shouldDraw is checked.
            Thread.sleep(100);
            assertFalse(kind + " keeps drawing", view.shouldDraw);
        }
    }

    @Test
    public void setPositionPlacesCornersWithPaddingAndCentresOtherNames() throws Exception {
        // A shadowstrike2 ProgressBarView serves only as an RGProgressBarView on which setPosition
        // is called directly.
        RGProgressBarView view = new ProgressBarView(activity, TestSupport.png(8, 8, Color.RED));
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // Corner names match in any letter case. "Center" and any unknown name both centre the
        // bitmap.
        String[] positions = {"TopLeft", "topright", "BottomLeft", "BOTTOMRIGHT", "Center", "anything"};
        // For a 20 by 10 bitmap with padding 3, TopRight has left width - 20 - 3 and top 3.
        // Centring ignores padding and uses integer division.
        int[][] expected = {{3, 3}, {width - 23, 3}, {3, height - 13}, {width - 23, height - 13},
                {(width - 20) / 2, (height - 10) / 2}, {(width - 20) / 2, (height - 10) / 2}};
        for (int i = 0; i < positions.length; i++) {
            view.setPosition(bitmap, positions[i], 3);
            assertEquals(positions[i], expected[i][0], view.bitmapLeft);
            assertEquals(positions[i], expected[i][1], view.bitmapTop);
        }
    }
}
