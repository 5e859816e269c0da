package jp.obreto.cutleryapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Any registered receiver whose filter lists ACTION_USB_DEVICE_ATTACHED counts, so the result
     * shows that such a receiver exists, not which one.
     */
    private static boolean usbReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRegistersUsbGivesContextsHidesNavigationAndPauseUnregisters() {
        // setup() runs create, start, postCreate, resume and visible, so every registration done
        // up to resume has happened.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();

        assertTrue(usbReceiverRegistered());
        assertSame(activity, CutleryCardSerialManager.getInstance().m_Context);
        assertSame(activity, CutleryAppsPlatformManager.getInstance().m_Context);
        // Right after setup the hide-navigation flag is still clear, so the hiding is expected to
        // be delayed work on the main looper rather than part of create or resume.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Runs the main looper's tasks that fall due within the next two seconds; if the hiding
        // were delayed longer than that, the next assertion would fail.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // Pause alone, without stop or destroy, has to unregister the receiver.
        controller.pause();
        assertFalse(usbReceiverRegistered());
    }

    @Test
    public void keyboardHeightIsWhatTheVisibleFrameLeavesOut() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // With the display as large as the window, the visible frame leaves nothing out, so the
        // height is 0.
        assertEquals(0, AppActivity.getKeyboardHeight());

        // A soft keyboard of 300 pixels leaves a visible frame 300 pixels shorter than the window.
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        // For example, a window 800 pixels high on a display set to 500 gives 800 - 500 = 300.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(windowHeight - 300);
        assertEquals(300, AppActivity.getKeyboardHeight());
    }

    @Test
    public void copyrightPageLoadsUncachedKeepsItsLinksAndGoesBack() {
        CutleryAppsCopyRightActivity activity =
                Robolectric.buildActivity(CutleryAppsCopyRightActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(CutleryAppsCopyRightActivity.COPYRIGHT_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());

        String inside = CutleryAppsCopyRightActivity.COPYRIGHT_URL + "licenses.html";
        String outside = "http://other.example/";
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inside));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(outside), started.getData());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With an empty history the back key must not call goBack; its return value is not checked
        // here.
        activity.dispatchKeyEvent(back);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).pushEntryToHistory(CutleryAppsCopyRightActivity.COPYRIGHT_URL);
        shadowOf(web).pushEntryToHistory(inside);
        // Once there are two history entries, back is consumed (true) and turns into exactly one
        // goBack.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
