/*
 * Stand-in for the Cocos2d-x engine's edit-box bridge, which is not part of this project: the
 * engine hands these calls to its native code; this stand-in logs each call with its arguments
 * under the tag Cocos2dxEditBoxHelper.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxEditBoxHelper {
    private static final String TAG = "Cocos2dxEditBoxHelper";

    public static void __editBoxEditingDidKeyDown(int index, int keyCode) {
        Log.i(TAG, "__editBoxEditingDidKeyDown(" + index + ", " + keyCode + ")");
    }

    public static void __editBoxEditingChanged(int index, String text) {
        Log.i(TAG, "__editBoxEditingChanged(" + index + ", " + text + ")");
    }

    public static void __editBoxEditingDidEnd(int index, String text, int action) {
        Log.i(TAG, "__editBoxEditingDidEnd(" + index + ", " + text + ", " + action + ")");
    }
}
