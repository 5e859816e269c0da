/*
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this project: it gives the
 * running activity as the context, puts a ResizeLayout as the content view and creates the
 * soft-keyboard handler on it. The engine's GL view and native library are not rebuilt.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        final ResizeLayout layout = new ResizeLayout(this);
        setContentView(layout);
        // Posted, so it runs after the first layout, when the decor view has its size.
        layout.post(new Runnable() {
            public void run() {
                DAppsDummyEditTextHandler.getInstance(Cocos2dxActivity.this, layout);
            }
        });
    }

    public void hideVirtualButton() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
