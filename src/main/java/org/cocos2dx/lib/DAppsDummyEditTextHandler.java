/*
 * Turns typing into an off-screen EditText into key codes and characters for
 * DAppsOutputController. The EditText holds three lines of '&' characters with the caret at
 * position 10, so each edit shows up as a change in length: 19 means one character was deleted and
 * 21 means one was inserted. textSender pushes the matching key code or character and then
 * restores that text. Focus changes start or stop the output controller and show or hide the soft
 * keyboard. getInstance(activity, layout) must run before the no-argument getInstance, because the
 * constructor reads the activity and layout from static fields.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DAppsDummyEditTextHandler implements Serializable {
    // Pattern: Singleton of DummyEditTextHandler
    private static volatile DAppsDummyEditTextHandler sSoleInstance;
    /**
     * Hands back the shared instance, creating it with the given activity and layout if none
     * exists yet.
     */
    protected DAppsDummyEditTextHandler readResolve(Cocos2dxActivity activity, ResizeLayout layout) {
        return getInstance(activity, layout);
    }

    // Static data
    private static Cocos2dxActivity mCocos2dxActivity;
    private static ResizeLayout mFrameLayout;
    private static DAppsOutputController mOutputController;
    private static final Lock queueLock = new ReentrantLock();
    private static final Lock testQueueLock = new ReentrantLock();
    /**
     * sendArrowKeys produces movement key codes only while this is true.
     */
    private static boolean enableArrowKeys = false;
    private static EditText mDummyEditText;

    private DAppsDummyEditTextHandler() {
        if(sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // Init EditText and FrameLayout
        final Context context = Cocos2dxActivity.getContext();
        final EditText dummyEditText = new EditText(context){
            protected void onSelectionChanged(int selStart, int selEnd) {
                // mDummyEditText is assigned only at the end of the constructor, so selection
                // events fired while the EditText is still being built and filled are ignored.
                if(mDummyEditText != null) {
                    DAppsDummyEditTextHandler.sendArrowKeys(selEnd);
                }
            }
        };
        mOutputController = DAppsOutputController.getInstance();
        // Show or hide the keyboard as the EditText gains or loses focus
        dummyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocused) {
                // Gaining focus makes the output controller start cycling, and losing focus stops
                // it once pending input has gone out and editing has ended.
                if (hasFocused) {
                    mOutputController.set_yield_focus(false);
                    showKeyboard(mCocos2dxActivity);
                } else {
                    mOutputController.set_yield_focus(true);
                    hideKeyboard(mCocos2dxActivity);
                }
            }
        });

        // The decor view's current size becomes the EditText's top-left offset, which places it
        // beyond the visible right and bottom edges.
        View rootView = mCocos2dxActivity.getWindow().getDecorView();
        int height = rootView.getHeight();
        int width = rootView.getWidth();

        // Place the EditText outside the visible area of the layout
        FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParam.leftMargin = width;
        frameLayoutParam.topMargin = height;
        // Each dimension is at least 1000 pixels: a 720x1280 decor view gives margins of 720 and
        // 1280 and a 1000x1280 EditText.
        if(width < 1000){
            frameLayoutParam.width = 1000;
        } else {
            frameLayoutParam.width = width;
        }
        if(height < 1000) {
            frameLayoutParam.height = 1000;
        } else {
            frameLayoutParam.height = height;
        }
        frameLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        mFrameLayout.addView(dummyEditText, frameLayoutParam);

        // The 20-character text is three lines of six '&' joined by newlines. Caret position 10
        // falls after the third '&' of the middle line, so a typed character lands between two
        // '&&&' groups.
        dummyEditText.setText("&&&&&&" + "\n" + "&&&&&&" + "\n" + "&&&&&&");
        dummyEditText.setSelection(10);
        // Add text listener to our new EditText
        dummyEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
                try {
                    textSender(dummyEditText, s);
                } catch(Exception ex) {
                    Log.d("Riley", "DApps JAVA onTextChanged Exception: " + ex.toString());
                }
            } 
        });

        mDummyEditText = dummyEditText;
         
    }

    /**
     * Returns null instead of building the instance when the two-argument overload has not yet
     * stored an activity and layout.
     */
    public static DAppsDummyEditTextHandler getInstance(){
        if(sSoleInstance == null){ // Single lock
            if(mCocos2dxActivity != null && mFrameLayout != null) {
                synchronized (DAppsDummyEditTextHandler.class){
                    if(sSoleInstance == null){ // Double lock
                        sSoleInstance = new DAppsDummyEditTextHandler();
                    }
                }
            } else {
                return null;
            }
        }
        return sSoleInstance;
    }

    /**
     * Every call made before the instance exists overwrites the stored activity and layout; once
     * the instance exists, the arguments are ignored.
     */
    public static DAppsDummyEditTextHandler getInstance(Cocos2dxActivity context, ResizeLayout fLayout){
        if(sSoleInstance == null){ // Single lock
            mCocos2dxActivity = context;
            mFrameLayout = fLayout;
            synchronized (DAppsDummyEditTextHandler.class){
                if(sSoleInstance == null){ // Double lock
                    sSoleInstance = new DAppsDummyEditTextHandler();
                }
            }
        }
        return sSoleInstance;
    }

    public static void showKeyboard(Activity context){
        InputMethodManager imm = (InputMethodManager) context
               .getSystemService(Context.INPUT_METHOD_SERVICE);

        // showSoftInput needs a view, so when nothing has focus a new View is passed instead.
        View view = context.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        imm.showSoftInput(view, 0);
    }

    public static void hideKeyboard(Activity context){
        InputMethodManager imm = (InputMethodManager) context
               .getSystemService(Context.INPUT_METHOD_SERVICE);

       // When nothing has focus, the window token of a new View is used.
       View view = context.getCurrentFocus();
       if (view == null) {
           view = new View(context);
       }
       imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the shared EditText and logs when it has not been created; in that case the result
     * is null.
     */
    public EditText getEditText() {
        if(mDummyEditText != null) {
            return mDummyEditText;
        } else {
            Log.d("Riley", "DApps JAVA getEditText mDummyEditText is null. Did you initialize DummyEditText before gettting?");
            return mDummyEditText;
        }
    } 

    // ===============================================================
    // |          Helper methods for EditText Instance               |
    // ===============================================================
    private static void rebuildDummyEditTextInnerText(EditText dummyEditText) {
        // queueLock is shared with the push helpers, so a restore and a push from another thread
        // never overlap.
        queueLock.lock();
        dummyEditText.setSelection(10);
        // Setting the text fires onTextChanged again with length 20, which matches none of
        // textSender's branches, so the restore does not recurse.
        dummyEditText.setText("&&&&&&" + "\n" + "&&&&&&" + "\n" + "&&&&&&");
        // The caret goes back to 10. The onSelectionChanged call this triggers reaches
        // sendArrowKeys with selEnd 10, which it ignores.
        dummyEditText.setSelection(10);
        queueLock.unlock();
    }

    /**
     * index is not used. The key code is appended to the output controller's key buffer, and its
     * polling thread sends it on a later DISCHARGE.
     */
    private static void __push_keyCode(int index, int keyCode) {
        try {
            queueLock.lock();
            mOutputController.push_keycode(keyCode);
            queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA __push_keyCode Exception: " + ex.toString());
        }
    }

    /**
     * index is not used. The text is appended to the output controller's text buffer, which its
     * polling thread sends on a later PRINT.
     */
    private static void __push_string(int index, String text) {
        try{
            queueLock.lock();
            mOutputController.push_string(text);
            queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA ____editBoxEditingChanged Exception: " + ex.toString());
        }
    }

    /**
     * Calls the edit box helper's end-of-editing hook directly and in order with the push helpers,
     * since all three take queueLock.
     */
    private static void ____editBoxEditingDidEnd(int index, String text, final int action) {
        try{
            queueLock.lock();
                Cocos2dxEditBoxHelper.__editBoxEditingDidEnd(index, text, action);
            queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA ____editBoxEditingDidEnd Exception: " + ex.toString());
        }
    }

    /**
     * Does nothing unless enableArrowKeys is set. Caret positions 3 and 17 push 2000 and 2001
     * unless a character was just inserted. Position 9 pushes 2002 unless one was just deleted.
     * Position 11 with the length unchanged at 20 pushes 2003. Position 11 with length 21 is where
     * the caret rests right after typing one character, so it is skipped.
     */
    private static void sendArrowKeys(int selEnd) {
        if( enableArrowKeys) {
            int textLength = mDummyEditText.getText().toString().length();

            if(selEnd != 10 && !(selEnd == 11 && textLength == 21)) {
                // Right Arrow
                if (selEnd == 3 && !(textLength == 21)) {
                    mDummyEditText.setSelection(10);
                    __push_keyCode(0, 2000);
                }

                // Left Arrow
                if (selEnd == 17 && !(textLength == 21)) {
                    mDummyEditText.setSelection(10);
                    __push_keyCode(0, 2001);
                }

                // Delete Arrow
                if (selEnd == 9 && !(textLength == 19)) {
                    mDummyEditText.setSelection(10);
                    __push_keyCode(0, 2002);
                }

                // New Line Arrow
                if (selEnd == 11 && textLength == 20) {
                    String lines[] = mDummyEditText.getText().toString().split("&&&", 30);

                    if (lines[3] == "") {
                        return;
                    }

                    mDummyEditText.setSelection(10);
                    __push_keyCode(0, 2003);
                }

                // Any other caret position except 0 and 20, the two ends of the text, is pulled
                // back to 10.
                if (selEnd != 0 && selEnd != 20) {
                    mDummyEditText.setSelection(10);
                }
            }
        }
    }

    // ===============================================================
    // |          Helper methods for Input Detection                 |
    // ===============================================================
    private static void textSender(EditText dummyEditText, CharSequence s) {
        // One character removed from the 20-character text is sent as KEYCODE_DEL.
        if(s.toString().length() == 19) {
            Log.d("Riley", "DApps JAVA dummyEditText textSender> Backspace detected!");
            __push_keyCode(0, KeyEvent.KEYCODE_DEL);
            rebuildDummyEditTextInnerText(dummyEditText);
        }
        // Typing X at the caret gives '&&&&&&\n&&&X&&&\n&&&&&&'. Splitting on '&&&' yields '', '',
        // '\n', 'X', '\n', '', '', so lines[3] is 'X'. If the insert landed elsewhere, for example
        // at position 0, lines[3] is not one character and '&' is sent instead.
        if(s.toString().length() == 21) {
            char inputChar = '0';
            String lines[] = s.toString().split("&&&", 30);
            inputChar = lines[3].length() == 1 ? lines[3].charAt(0) : '&'; 

            __push_string(0, Character.valueOf(inputChar).toString());
            rebuildDummyEditTextInnerText(dummyEditText);
        }
        // Longer insertions, such as pasted text, send nothing; the text is just restored.
        if(s.toString().length() > 21) {
            rebuildDummyEditTextInnerText(dummyEditText);
        }
        // Any shorter text, such as a multi-character deletion, is also just restored without
        // output.
        if(s.toString().length() < 19 || s.toString().length() == 1) {
            rebuildDummyEditTextInnerText(dummyEditText);
        }
    }
}
