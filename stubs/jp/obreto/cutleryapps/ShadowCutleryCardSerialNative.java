/*
 * Stand-in for the game's native library, which implements CutleryCardSerialNative's native
 * methods and is not part of this project: a Robolectric shadow (listed in robolectric.properties)
 * that logs each call under the tag CutleryCardSerialNative.
 */
package jp.obreto.cutleryapps;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CutleryCardSerialNative.class)
public class ShadowCutleryCardSerialNative {
    private static final String TAG = "CutleryCardSerialNative";

    @Implementation
    protected static void didAttachUsb() {
        Log.i(TAG, "didAttachUsb()");
    }

    @Implementation
    protected static void didDetachUsb() {
        Log.i(TAG, "didDetachUsb()");
    }

    @Implementation
    protected static void didArrowUsbPermission(int callType) {
        Log.i(TAG, "didArrowUsbPermission(" + callType + ")");
    }
}
