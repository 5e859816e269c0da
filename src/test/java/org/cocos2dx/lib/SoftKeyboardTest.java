/*
 * Tests how the hidden EditText forwards soft-keyboard input to the engine, whose calls are read
 * back from the log under the ENGINE tag. Each test focuses the EditText, edits it, and waits
 * until the expected engine calls appear. Inserted text comes out as editing-changed calls, a
 * deletion as a DEL key-down, and losing focus sends any pending text and then ends editing
 * exactly once. One test types on another thread at the moment the output loop logs a send, and
 * expects that input in a later cycle.
 */
package org.cocos2dx.lib;

import static jp.obreto.cutleryapps.Await.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import jp.obreto.cutleryapps.AppActivity;
import jp.obreto.cutleryapps.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * The handler and the output loop are singletons: the EditText is the one made for the first
 * AppActivity in this JVM, and each test ends editing so that the loop is idle for the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    private static final String ENGINE = "Cocos2dxEditBoxHelper";
    /**
     * 20 characters with the cursor at 10 in the middle row; after every edit the text is put back
     * to this, so there is always text on both sides of the cursor.
     */
    private static final String SENTINEL = "&&&&&&\n&&&&&&\n&&&&&&";
    /**
     * The engine call logged when editing ends, with empty text.
     */
    private static final String END = "__editBoxEditingDidEnd(0, , 0)";

    private AppActivity activity;
    private EditText edit;

    @Before
    public void startAndFocus() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        edit = DAppsDummyEditTextHandler.getInstance().getEditText();
        // A phone's window is in touch mode, where clearFocus() leaves no view focused.
        ReflectionHelpers.setField(ReflectionHelpers.getField(edit, "mAttachInfo"), "mInTouchMode", true);
        // If focus could not be taken, editing would never start and every wait below would time
        // out.
        assertTrue(edit.requestFocus());
    }

    @After
    public void endEditing() throws Exception {
        edit.clearFocus();
        // Waiting for the end keeps this test's last output from overlapping the next test.
        Await.until(() -> logged(ENGINE).contains(END));
    }

    /**
     * Joins the text of every editing-changed call in log order, without the prefix or the closing
     * bracket: "__editBoxEditingChanged(0, a)" gives "a".
     */
    private static String changedText() {
        StringBuilder text = new StringBuilder();
        for (String line : logged(ENGINE)) {
            if (line.startsWith("__editBoxEditingChanged(0, ")) {
                text.append(line, "__editBoxEditingChanged(0, ".length(), line.length() - 1);
            }
        }
        return text.toString();
    }

    @Test
    public void typedCharactersReachTheEngineInOrder() throws Exception {
        for (String typed : new String[] {"a", "b", "c"}) {
            // Each insertion is undone at once: the text is the sentinel again and the cursor is
            // back at 10, so the next character goes in at the same place.
            edit.getText().insert(edit.getSelectionEnd(), typed);
            assertEquals(SENTINEL, edit.getText().toString());
            assertEquals(10, edit.getSelectionEnd());
        }
        // The three characters may come out in one call or in several; joining them checks only
        // their order.
        Await.until(() -> changedText().equals("abc"));
    }

    @Test
    public void backspaceReachesTheEngineAsDel() throws Exception {
        // Removes the character before the cursor, as a backspace does; it becomes a DEL key-down
        // and the sentinel comes back.
        edit.getText().delete(9, 10);
        assertEquals(SENTINEL, edit.getText().toString());
        Await.until(() -> logged(ENGINE).contains("__editBoxEditingDidKeyDown(0, " + KeyEvent.KEYCODE_DEL + ")"));
    }

    @Test
    public void inputTypedWhileTheLoopSendsGoesOutNextCycle() throws Exception {
        // The user types again, on another thread, just as the loop hands a key or text over.
        DAppsOutputController output = DAppsOutputController.getInstance();
        // Every log line passes through this stream, so println can start typing on another thread
        // just when the loop logs a DEL key or the change for "a".
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                Thread typing = line.endsWith("keyCode>" + KeyEvent.KEYCODE_DEL)
                        ? new Thread(() -> output.push_keycode(KeyEvent.KEYCODE_SPACE))
                        : line.endsWith("__editBoxEditingChanged(0, a)")
                        ? new Thread(() -> output.push_string("b")) : null;
                if (typing != null) {
                    typing.start();
                    try {
                        // Waits at most 300 ms, so the extra input is pushed while the loop is
                        // still handing over the earlier key or text.
                        typing.join(300);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            edit.getText().delete(9, 10);
            edit.getText().insert(edit.getSelectionEnd(), "a");
            Await.until(() -> changedText().equals("ab")
                    && logged(ENGINE).contains("__editBoxEditingDidKeyDown(0, " + KeyEvent.KEYCODE_SPACE + ")"));
        } finally {
            // Resets the stream so that later tests do not type from inside the log.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void losingFocusSendsPendingTextThenEndsEditingOnce() throws Exception {
        // 10 is the cursor position in the sentinel.
        edit.getText().insert(10, "z");
        edit.clearFocus();
        Await.until(() -> logged(ENGINE).contains(END));
        List<String> calls = logged(ENGINE);
        assertTrue(calls.indexOf("__editBoxEditingChanged(0, z)") >= 0);
        assertTrue(calls.indexOf("__editBoxEditingChanged(0, z)") < calls.indexOf(END));

        Thread.sleep(700); // two more cycles of the loop, had it kept running
        // Exactly one end call, so after ending, the loop sends nothing more.
        assertEquals(1, logged(ENGINE).stream().filter(END::equals).count());
    }

    @Test
    public void editTextLiesOutsideTheVisibleArea() {
        View decor = activity.getWindow().getDecorView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
        // Margins equal to the decor view's width and height put the EditText just past its
        // bottom-right corner, off screen.
        assertEquals(decor.getWidth(), params.leftMargin);
        assertEquals(decor.getHeight(), params.topMargin);
    }
}
