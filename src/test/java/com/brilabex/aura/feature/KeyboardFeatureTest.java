/*
 * Gives the keyboard feature a window whose visible frame shrinks by the keyboard height held in
 * an AtomicInteger, so the engine's keyboardHeight can be followed as that number changes.
 * showKeyboard puts an EditText in focus on the screen. Edits made there reach the engine as down
 * and up key events, and the engine's own edits land in that same field.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.feature.keyboard.LowKeyboardFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The soft keyboard the engine opens: what is typed reaches the engine as keys, and the engine
 * learns how much of the map the keyboard covers.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardFeatureTest {
    private final MapEngine engine = MapEngine.ENGINE;
    private final NaviScreen screen = new NaviScreen();
    private final AtomicInteger keyboard = new AtomicInteger();
    private LowKeyboardFeature kb;

    @Before
    public void launch() throws Exception {
        screen.makeDataFolder(screen.appDir());
        screen.launch();
        NaviScreen.waitFor("the engine", () -> engine.running);
        kb = BrilabexMain.getFeature().getKeyboardFeature();
        // the screen hides the keyboard shortly after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        // The screen's window: the keyboard shown by the system covers its bottom.
        View window = new View(screen.app) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                // With the keyboard at 200, the visible frame runs from 0,0 to 320,280, and the
                // engine is told that 200 pixels are covered.
                r.set(0, 0, 320, 480 - keyboard.get());
            }
        };
        window.layout(0, 0, 320, 480);
        kb.setSurface(window);
    }

    @After
    public void close() {
        screen.close();
    }

    private EditText show(long layout) {
        kb.setKeyboardLayout(layout);
        kb.showKeyboard(true);
        NaviScreen.idle();
        // The events from showing the keyboard are cleared so each test compares only its own
        // keys.
        engine.events.clear();
        // The focused view in the activity's window is the field the keyboard types into.
        return (EditText) screen.controller.get().getWindow().getDecorView().findFocus();
    }

    /**
     * Builds the expected event list: keys('a') gives [char 97 down, char 97 up]. Each key adds
     * its pair after a comma, and the leading comma is cut off.
     */
    private static String keys(int... keys) {
        StringBuilder sb = new StringBuilder();
        for (int key : keys)
            sb.append(", char ").append(key).append(" down, char ").append(key).append(" up");
        return "[" + sb.substring(2) + "]";
    }

    @Test
    public void typingAndTheKeyboardsHeightReachTheEngine() {
        InputMethodManager imm = screen.controller.get().getSystemService(InputMethodManager.class);
        EditText edit = show(0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard.set(200);
        // The height reaches the engine later, so it is waited for rather than read at once.
        NaviScreen.waitFor("the keyboard's height", () -> engine.keyboardHeight == 200);

        edit.append("ab");
        edit.getText().insert(1, "x");
        edit.getText().delete(1, 2);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Appending ab gives a and b, the inserted x gives x, deleting it gives 67, and the Done
        // action gives 10000, each as one down and up pair.
        assertEquals(keys('a', 'b', 'x', 67, 10000), engine.events.toString());

        kb.showKeyboard(false);
        NaviScreen.idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        keyboard.set(0);
        NaviScreen.waitFor("the hidden keyboard", () -> engine.keyboardHeight == 0 && engine.keyboardHidden);
    }

    @Test
    public void theEngineEditsTheFieldItsKeysComeFrom() {
        EditText number = show(1500);
        kb.appendChar('5');
        kb.removeLastChar();
        // Removing from an already empty field still sends key 67 and leaves the text empty.
        kb.removeLastChar();
        assertEquals("", number.getText().toString());
        assertEquals(keys('5', 67, 67), engine.events.toString());

        EditText text = show(0);
        kb.setEditString(true, "Praha");
        NaviScreen.idle();
        assertEquals("Praha", text.getText().toString());
        // The engine's text replaces the field's text, and the cursor is put after its 5
        // characters.
        assertEquals(5, text.getSelectionStart());
        text.append("x");
        assertEquals(keys('x'), engine.events.toString());
        // Each layout gets a field of its own.
        assertNotSame(number, text);
    }
}
