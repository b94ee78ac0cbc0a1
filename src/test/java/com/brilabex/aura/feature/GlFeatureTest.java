/*
 * Follows the map surface from a screen that has no map yet to a running engine. getSurface(true)
 * blocks its caller until the map is shown; then the engine is started and told about a new
 * surface of the view's size. Touches on the map view reach the engine as events. Software frames
 * go through the view given to setSurface: they are clipped to the frame's rectangle, drawn as
 * pixels and posted.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TextureView;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.feature.gl.LowGlFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The map's surface: the engine starts once it is there, is told its size and gets the touches;
 * its software frames are drawn onto the view.
 */
@RunWith(RobolectricTestRunner.class)
public class GlFeatureTest {
    private final MapEngine engine = MapEngine.ENGINE;
    private final NaviScreen screen = new NaviScreen();

    @Test
    public void theSurfaceStartsTheEngineWhichGetsItsSizeTouchesAndDraws() throws Exception {
        screen.makeDataFolder(screen.appDir());
        screen.create();
        // Creating the screen alone does not start the engine.
        assertFalse(engine.running);
        LowGlFeature gl = BrilabexMain.getFeature().getGlFeature();
        AtomicReference<TextureView> surface = new AtomicReference<>();
        // getSurface(true) runs on its own thread because it waits for the map, and after 200 ms
        // that thread must still be blocked.
        Thread waiter = new Thread(() -> surface.set(gl.getSurface(true)));
        waiter.start();
        waiter.join(200);
        assertTrue(waiter.isAlive());
        // The reset count is taken before the map is shown, so the wait below needs a reset caused
        // by this surface.
        int resets = engine.surfaceResets;

        screen.showMap();
        waiter.join(5000);
        TextureView map = screen.map();
        assertSame(map, surface.get());
        NaviScreen.waitFor("the engine", () -> engine.running && engine.surfaceResets > resets);
        assertEquals(map.getWidth(), engine.surfaceWidth);
        assertEquals(map.getHeight(), engine.surfaceHeight);

        // Before the engine asks for a 3D surface, frames and its release reach no EGL (which
        // needs a GPU this host has not).
        gl.swap3DBuffers();
        gl.setup2DView();

        engine.events.clear();
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // A down touch at 10,20 reaches the engine as touch 0 with those coordinates.
        assertEquals("touch 0 10.0 20.0", engine.events.get(0));

        // A window that can be drawn on in software, as the display gives one.
        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public boolean clipRect(Rect rect) {
                drawn.add("clip " + rect.toShortString());
                return true;
            }

            @Override
            public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int w, int h, boolean alpha, Paint paint) {
                drawn.add("bitmap " + colors.length + " " + stride + " " + x + "," + y + " " + w + "x" + h);
            }
        };
        TextureView window = new TextureView(screen.app) {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas posted) {
                drawn.add("posted " + (posted == canvas));
            }
        };
        BrilabexMain.setSurface(window);
        // The frame is 3x2 at 4,5 from a 6-pixel array. The clip spans 4 to 4+3=7 and 5 to 5+2=7,
        // the stride equals the width of 3, and the canvas that was locked is the one posted.
        gl.doDraw(new int[6], 4, 5, 3, 2);
        assertEquals(Arrays.asList("clip [4,5][7,7]", "bitmap 6 3 4,5 3x2", "posted true"), drawn);
        // The map view is put back as the surface before the screen closes.
        BrilabexMain.setSurface(map);
        screen.close();
    }
}
