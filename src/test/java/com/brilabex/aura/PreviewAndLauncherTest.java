/*
 * Checks two pieces of the app that need no running screen: where DrawRectangle draws its square
 * inside a preview of a given size, and which activity the launcher intent names. square() builds
 * a throwaway activity, sizes only the preview container and reads the last rectangle recorded on
 * a shadowed canvas.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndLauncherTest {

    /** Draws the square in a preview of width x height; returns left, top, right, bottom. */
    private static float[] square(int width, int height) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout preview = new LinearLayout(activity);
        preview.setId(R.id.preview);
        DrawRectangle rectangle = new DrawRectangle(activity);
        preview.addView(rectangle);
        activity.setContentView(preview);
        // The container is laid out without a measure pass, so its child keeps a measured size of
        // zero.
        preview.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        rectangle.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent drawn = shadowOf(canvas).getLastDrawnRect();
        return new float[]{drawn.left, drawn.top, drawn.right, drawn.bottom};
    }

    @Test
    public void squareIsCentredInThePreviewEitherWay() {
        // In portrait 400x600 there are 103 above and 103 below (600-497), so the square is
        // centred vertically; horizontally it runs from 3 to 394. Swapping to 600x400 swaps x and
        // y exactly.
        assertEquals("[3.0, 103.0, 394.0, 497.0]", java.util.Arrays.toString(square(400, 600)));
        assertEquals("[103.0, 3.0, 497.0, 394.0]", java.util.Arrays.toString(square(600, 400)));
    }

    @Test
    public void mainActivityIntentIsTheLauncherOne() {
        Intent main = FlavorSpecific.getMainActivityIntent(RuntimeEnvironment.getApplication());
        assertEquals(BrilabexNaviActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertTrue(main.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
