/*
 * Buffers key codes and text from the input handler and sends them to Cocos2dxEditBoxHelper from a
 * background polling thread. The first getInstance call creates the singleton and starts that
 * thread. The thread wakes every safe_sleep milliseconds and, while running is true, advances
 * cycle by one phase: DISCHARGE sends buffered key codes, PRINT sends buffered text, and
 * YIELD_FOCUS may end editing. A full cycle therefore takes three ticks, about 300 ms. Producers
 * call push_keycode, push_string and set_yield_focus from other threads, and each buffer and the
 * focus flag has its own lock that the polling thread also takes.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DAppsOutputController implements Serializable {
    /**
     * Phases of cycle, run in declaration order and then wrapped around to DISCHARGE.
     */
    private enum State {
        DISCHARGE,
        PRINT,
        YIELD_FOCUS
    }
    

    // Pattern: Singleton of OutputController
    private static volatile DAppsOutputController sSoleInstance;
    /**
     * Deserialization returns the shared instance rather than a second one.
     */
    protected DAppsOutputController readResolve() {
        return getInstance();
    }

    // Buffer
    private static final Lock keyCode_queueLock = new ReentrantLock();
    private static final Lock console_change_queueLock = new ReentrantLock();
    private static final Lock yield_focus_queueLock = new ReentrantLock();
    // Variables
    private int safe_sleep = 100; // ms
    private State curr_state = State.DISCHARGE;
    /**
     * Set by set_yield_focus and cleared only in the YIELD_FOCUS phase. While it is false, the
     * polling thread sleeps without cycling.
     */
    private boolean running = false;
    // Make sure to call reset methods
    private List<Integer> keyCode_buffer = new ArrayList<Integer>();
    private String console_change_buffer = "";
    private boolean yield_focus = false;
    private boolean ending = false; // yield_focus as this cycle's DISCHARGE saw it

    private DAppsOutputController() {
        if(sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The first call creates the instance and starts its polling thread; later calls only return
     * it.
     */
    public static DAppsOutputController getInstance(){
        if(sSoleInstance == null){ // Single lock
            synchronized (DAppsOutputController.class){
                if(sSoleInstance == null){ // Double lock
                    sSoleInstance = new DAppsOutputController();
                    sSoleInstance.start();
                }
            }
        }
        return sSoleInstance;
    }

    // =================================================
    // |               State Functions                 |
    // =================================================
    public static void ____editBoxEditingDidKeyDown(final int index, final int[] keyCodes) {
        Log.d("TEST", "____editBoxEditingDidKeyDown keyCode>" + keyCodes[0]);
        // Spreads the keys over three polling intervals. Three keys give 300 / 3 = 100 ms between
        // keys, and more than 300 keys give 0 by integer division. keyCodes must not be empty,
        // because keyCodes[0] is logged and its length is the divisor.
        final int key_sleep = (getInstance().safe_sleep * 3) / keyCodes.length;
        try{
            // The keys go out on a new thread, so the polling loop continues without waiting for
            // the pauses between them.
            Thread keySendThread = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < keyCodes.length; ++i) {
                            Cocos2dxEditBoxHelper.__editBoxEditingDidKeyDown(index, keyCodes[i]);
                            sleep(key_sleep);
                        }
                    } catch (Exception e) {
                        Log.d("Riley", "DApps JAVA "+
                                " DAppsOutputController ____editBoxEditingDidKeyDown Exception:" + e.toString());
                    }
                }
            };
            keySendThread.start();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController ____editBoxEditingDidKeyDown Exception: " + ex.toString());
        }
    }

    private static void ____editBoxEditingChanged(final int index, final String text) {
        try{
            Cocos2dxEditBoxHelper.__editBoxEditingChanged(index, text);
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController ____editBoxEditingChanged Exception: " + ex.toString());
        }
    }

    private static void ____editBoxEditingDidEnd(final int index, final String text, final int action) {
        try{
                Cocos2dxEditBoxHelper.__editBoxEditingDidEnd(index, text, action);
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController ____editBoxEditingDidEnd Exception: " + ex.toString());
        }
    }


    // =================================================
    // |               Buffer Control                  |
    // =================================================

    private void reset_console_change_buffer() {
        try {
            console_change_queueLock.lock();
            console_change_buffer = "";
            console_change_queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController reset_buffer Exception: " + ex.toString());
        }
    }

    private void reset_keyCode_buffer() {
        // A new list replaces the old one instead of clearing it, and it is built before the lock
        // is taken.
        List<Integer> tmp = new ArrayList<Integer>();
        try {
            keyCode_queueLock.lock();
            keyCode_buffer = tmp;
            keyCode_queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController reset_buffer Exception: " + ex.toString());
        }
    }

    private int[] get_keyCode_buffer() {
        try {
            keyCode_queueLock.lock();
                // The buffer is copied into a plain array under the lock, so pushes made
                // afterwards do not change what is sent.
                int[] toks = new int[keyCode_buffer.size()];
                for(int i = 0; i < keyCode_buffer.size(); i++) {
                    toks[i] = keyCode_buffer.get(i);
                }
            keyCode_queueLock.unlock();
            return toks;
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController get_keyCode_buffer Exception: " + ex.toString());
            return null;
        }
    }

    private String get_console_change_buffer() {
        try {
            console_change_queueLock.lock();
                String tmp = console_change_buffer;
            console_change_queueLock.unlock();
            return tmp;
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController get_console_change_buffer Exception: " + ex.toString());
            return null;
        }
    }

    public void push_keycode(int keyCode) {
        try {
            keyCode_queueLock.lock();
                keyCode_buffer.add(keyCode);
            keyCode_queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController push_Keycode Exception: " + ex.toString());
        }
    }

    private boolean get_yield_focus() {
        try {
            yield_focus_queueLock.lock();
                boolean tmp = yield_focus;
            yield_focus_queueLock.unlock();
            return tmp;
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController get_yield_focus Exception: " + ex.toString());
            // On failure, focus is reported as yielded.
            return true;
        }
    }

    /**
     * Either value sets running: a lost focus keeps the loop going until its YIELD_FOCUS phase
     * has ended editing.
     */
    public void set_yield_focus(boolean yieldFocus) {
        try {
            yield_focus_queueLock.lock();
                yield_focus = yieldFocus;
                running = true;
            yield_focus_queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController set_yield_focus Exception: " + ex.toString());
        }
    }

    // =================================================
    // |             Main Loop & Controllers           |
    // =================================================
    private void discharge() {
        // An empty buffer sends nothing, which also keeps the key pacing from dividing by zero.
        int[] tmp = get_keyCode_buffer();
        if(tmp.length > 0) {
            ____editBoxEditingDidKeyDown(0, tmp);
        }
    }

    private void print() {
        String tmp = get_console_change_buffer();
        // Empty text is skipped. Otherwise the buffer holds every string pushed since the last
        // PRINT, in order, and goes out as one change.
        if(!"".equals(tmp))  {
            ____editBoxEditingChanged(0, tmp);
        }
    }

    private void yield_focus() {
        Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController yield_focus");
        // Ends editing on edit box 0 with empty text and action 0.
        ____editBoxEditingDidEnd(0, "", 0);
    }

    public void push_string(String text) {
        try {
            console_change_queueLock.lock();
                // Strings accumulate by concatenation until the next PRINT sends them together.
                console_change_buffer += text;
            console_change_queueLock.unlock();
        } catch (Exception ex) {
            Log.d("Riley", "DApps JAVA "+
                            " DAppsOutputController push_char Exception: " + ex.toString());
        }
    }



    public void start() {
        Thread pollingThread = new Thread() {
            public void run() {
                try {
                    // Only an interrupt during the sleep ends this loop.
                    while(true) {
                        yield_focus_queueLock.lock();
                            // running is read under yield_focus_queueLock, the same lock that
                            // set_yield_focus and the YIELD_FOCUS phase hold when they write it.
                            boolean tmp_run = running; // make it short
                        yield_focus_queueLock.unlock();

                        if(tmp_run) {
                            DAppsOutputController output_controller = getInstance();
                            // Sequentially Discharge, Print, Yield focus.
                            output_controller.cycle(output_controller);
                        }

                        Thread.sleep(safe_sleep);
                    }
                } catch (InterruptedException e) {
                    Log.d("Riley", "DApps JAVA testInput InterruptedException: " + e.toString());
                }
            }
        };
        pollingThread.start();
    }

    private void cycle(DAppsOutputController sSoleInstance) {
        // Each call runs one phase and moves to the next. DISCHARGE sends the whole key buffer and
        // then empties it, and PRINT does the same for text, each holding its buffer's lock so that
        // input pushed meanwhile waits for the next cycle. YIELD_FOCUS ends editing only when
        // yield_focus was set at this cycle's DISCHARGE, so keys and text typed before focus was
        // lost go out first; the loop then stops unless focus came back. It wraps to DISCHARGE.
        if(sSoleInstance.curr_state == State.DISCHARGE) {
            sSoleInstance.ending = sSoleInstance.get_yield_focus();
            keyCode_queueLock.lock();
                sSoleInstance.discharge();
                // The reset runs inside the same lock hold as the send, so no key can be pushed
                // between the copy and the reset and then lost.
                sSoleInstance.reset_keyCode_buffer();
            keyCode_queueLock.unlock();
            sSoleInstance.curr_state = State.PRINT;

        } else if(sSoleInstance.curr_state == State.PRINT) {
            console_change_queueLock.lock();
                print();
                // As with keys, holding the lock across the send and the reset means no text
                // pushed in between is dropped.
                sSoleInstance.reset_console_change_buffer();
            console_change_queueLock.unlock();
            sSoleInstance.curr_state = State.YIELD_FOCUS;

        } else if(sSoleInstance.curr_state == State.YIELD_FOCUS) {
            if(sSoleInstance.ending){
                sSoleInstance.yield_focus();
                yield_focus_queueLock.lock();
                    // If set_yield_focus(false) ran after this cycle's DISCHARGE snapshot,
                    // yield_focus is now false and running stays true.
                    running = !yield_focus;
                yield_focus_queueLock.unlock();
            }
            sSoleInstance.curr_state = State.DISCHARGE;
        }
    }
}
