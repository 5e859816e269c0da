/*
 * Stand-in for the Cocos2d-x engine's root layout, which is not part of this project: a plain
 * FrameLayout.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class ResizeLayout extends FrameLayout {
    public ResizeLayout(Context context) {
        super(context);
    }
}
