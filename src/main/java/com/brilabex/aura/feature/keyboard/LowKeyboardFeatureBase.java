/*
 * Connects the platform soft keyboard to the native side through two hidden edit fields, one for
 * text and one for numbers, and setKeyboardLayout picks which one is current. Typing reaches the
 * native side through each edit's SimpleTextWatcher, while appendChar, removeLastChar and
 * setEditString change the current edit's text directly, so the watcher forwards those changes
 * too. showKeyboard posts focus and show or hide calls to mHandler, then starts a Timer that
 * measures the keyboard height from the surface's visible frame and reports changes through
 * setKeyboardHeight. Edits and a layout must be set before showKeyboard does anything, and
 * setSurface before height tracking can start; mEditLock guards the current edit across the
 * handler, timer and caller threads.
 */
package com.brilabex.aura.feature.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.brilabex.aura.BrilabexMain;

import java.util.Timer;
import java.util.TimerTask;

class LowKeyboardFeatureBase extends LowKeyboardFeature implements SimpleTextWatcher.OnEditTextModifiedListener {

    private final Handler mHandler;
    private final InputMethodManager mInputMethodManager;
    private final Resources mResources;
    private final WindowManager mWindowManager;

    private KbEditText mEditText = null;
    private KbEditText mEditNumber = null;
    /**
     * Set to mEditText or mEditNumber by setKeyboardLayout; while it is null, showKeyboard returns
     * early and appendChar does nothing.
     */
    private KbEditText mCurrentEdit = null;

    private View mSurface;
    private boolean m_bKeyboardVisible = false;
    /**
     * Last height reported to the native side, taken from the visible-frame measurement; 0 stands
     * for hidden.
     */
    private int m_nKeyboardHeight = 0;
    private final Object mEditLock = new Object();
    private Timer mTimerKeybCheck;
    /**
     * Time of the first check that found the keyboard hidden, or 0 while no hide is pending;
     * cancelTimer measures its one-second grace period from here.
     */
    private long mKbHiddenTime = 0;

    LowKeyboardFeatureBase(Context context, Handler handler) {
        super(context, handler);
        mHandler = handler;
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mResources = context.getResources();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Gives each edit its own watcher, registered as text, key and editor-action listener. The
     * edit starts disabled, and showKeyboard enables it.
     */
    private void addNewEdit(KbEditText edit) {
        SimpleTextWatcher watcher = new SimpleTextWatcher(this);
        edit.addTextChangedListener(watcher);
        edit.setOnKeyListener(watcher);
        edit.setOnEditorActionListener(watcher);
        edit.setTextWatcher(watcher);
        edit.setFocusable(true);
        edit.setEnabled(false);

        // A 1x1 view can take focus and IME input while using only a single pixel of the content.
        BrilabexMain.getActivity().addContentView(edit, new ViewGroup.LayoutParams(1, 1));
    }

    /**
     * The timer is not stopped on the first call. That call only records the time, and a later
     * call more than 1000 ms after it stops the timer and reports height 0. So two hidden checks
     * spanning over a second are needed.
     */
    private synchronized void cancelTimer() {
        if(mTimerKeybCheck == null)
            return;

        if(mKbHiddenTime == 0) {
            mKbHiddenTime = System.currentTimeMillis();
        } else {
            if(System.currentTimeMillis() - mKbHiddenTime > 1000) {
                // canceling timer - keyboard is hidden for more than 1s
                mTimerKeybCheck.cancel();
                mTimerKeybCheck.purge();
                mTimerKeybCheck = null;
                mKbHiddenTime = 0;
                setKeyboardHeight(0);
            }
        }
    }

    /**
     * Starts a measuring timer only when the keyboard is marked visible and no timer is running,
     * so repeated show calls reuse one timer. The timer first fires after 500 ms and then every
     * 200 ms on its own thread.
     */
    private void runKeyboardVisibilityCheck() {
        synchronized (this) {
            if (mWindowManager == null || mSurface == null || mCurrentEdit == null) {
                return;
            }

            if (m_bKeyboardVisible) {
                synchronized (this) {
                    if (mTimerKeybCheck == null) {
                        mTimerKeybCheck = new Timer();
                        mTimerKeybCheck.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Rect r = new Rect();

                                mSurface.getWindowVisibleDisplayFrame(r);
                                // For example, a surface 1920 high with a visible frame bottom of
                                // 1200 gives diff 720, which becomes the reported keyboard height.
                                int diff = mSurface.getHeight() - (r.bottom);
                                // Shown again: a later hide gets its full second of grace.
                                if (diff > 0)
                                    mKbHiddenTime = 0;
                                if (diff <= 0) {
                                    // A non-positive diff means nothing covers the surface, and
                                    // this path leads toward the timer stopping itself.
                                    cancelTimer();
                                } else if (diff != m_nKeyboardHeight) {
                                    setKeyboardHeight(diff);
                                    // Posted to mHandler so the view is changed on the handler's
                                    // thread rather than on the Timer's thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (mEditLock) {
                                                mCurrentEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                                            }
                                        }
                                    });
                                }
                            }
                        }, 500, 200);
                    }
                }
            } else {
                cancelTimer();
            }
        }
    }
    
    /**
     * The native side is told only on a change. Height 0 also marks the keyboard hidden before the
     * height is set. The stored value updates even when BrilabexMain does not exist.
     */
    private void setKeyboardHeight(int height) {
        if (m_nKeyboardHeight != height) {
            if (BrilabexMain.exists()) {
                if (height == 0)
                    BrilabexMain.getInstance().KeybSetHidden();
                BrilabexMain.getInstance().KeybSetHeight(height);
            }
            m_nKeyboardHeight = height;
        }
    } //method setKeyboardHeight;

    @Override
    public void appendChar(int character) {
        // The int is cast to char, so only its low 16 bits are kept. The append fires the watcher,
        // which sends the character on.
        synchronized (mEditLock) {
            if (mCurrentEdit != null) {
                mCurrentEdit.append(Character.toString((char) character));
            }
        }
    } //method appendChar

    @Override
    public void onEditTextModified( final String newText) {
        // Runs later on mHandler instead of inside the watcher callback that triggered it. It
        // replaces the text with the reordered string the watcher already stored as its old text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mEditLock) {
                    if (mCurrentEdit != null) {
                        mCurrentEdit.setText(newText);
                    }
                }
            }
        });
    }

    @Override
    public void removeLastChar() {
        synchronized (mEditLock) {
            if(mCurrentEdit != null){
                String text = mCurrentEdit.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    String newText = text.substring(0, text.length() - 1);

                    // With sending on, the watcher sees the length drop by one and sends a single
                    // delete, so an empty edit and a non-empty one both produce one delete.
                    mCurrentEdit.setText(newText);

                    mCurrentEdit.setSelection(newText.length());
                    return;
                }
            }
        }

        // Reached when there is no current edit or it is empty, so the delete goes straight to the
        // native side.
        SimpleTextWatcher.sendKey(KeyEvent.KEYCODE_DEL, false);
    }

    @Override
    public void setEditNumber(KbEditText edit) {
        synchronized (mEditLock) {
            mEditNumber = edit;
            addNewEdit(mEditNumber);
        }
    }

    @Override
    public void setEditString(boolean bIsName, final String defaultValue) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mEditLock) {
                    if(mCurrentEdit == null)
                        return;

                    // Text is swapped with sending off, so the watcher updates its remembered text
                    // without sending keys for the new value.
                    if(!mCurrentEdit.getText().toString().equals(defaultValue)){
                        mCurrentEdit.setSendChars(false);
                        mCurrentEdit.setText(defaultValue);
                        mCurrentEdit.setSendChars(true);
                        mCurrentEdit.setSelection(defaultValue.length());

                        if (TextUtils.isEmpty(defaultValue))
                            mCurrentEdit.onTextReset();
                    }
                }
            }
        });
    }

    @Override
    public void setEditText(KbEditText edit) {
        synchronized (mEditLock) {
            mEditText = edit;
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

            addNewEdit(mEditText);
        }
    }

    @Override
    public void setKeyboardLayout(long nLayout) {
        // -1 leaves the current edit unchanged. For example 500 picks the text edit, 999 and 1500
        // pick the number edit, and 2000 or more falls back to text.
        if(nLayout != -1) {
            synchronized (mEditLock) {
                if (nLayout < 999)
                    mCurrentEdit = mEditText;
                else if (nLayout < 2000)
                    mCurrentEdit = mEditNumber;
                else //Default
                    mCurrentEdit = mEditText;
            }
        }
    } //method setKeyboardLayout

    @Override
    public void setSurface(View view) {
        mSurface = view;
    }

    @Override
    public void showKeyboard(final boolean show) {
        // Without a chosen edit the visibility flag is not updated either, so a show before
        // setKeyboardLayout is dropped entirely.
        if (mInputMethodManager == null || mCurrentEdit == null)
            return;

        // runKeyboardVisibilityCheck reads this flag to decide between starting the timer and
        // cancelling it.
        m_bKeyboardVisible = show;

        if (show) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mEditLock) {
                        if(mCurrentEdit == null)
                            return;

                        mCurrentEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                        mCurrentEdit.setEnabled(true);
                        mCurrentEdit.requestFocus();
                        mInputMethodManager.showSoftInput(mCurrentEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        } else {
            // On hide this call usually only records the hide time, and the running timer finishes
            // the cancellation later.
            cancelTimer();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mEditLock) {
                        mInputMethodManager.hideSoftInputFromWindow(mCurrentEdit.getWindowToken(), 0);
                    }
                }
            });
        }
        runKeyboardVisibilityCheck();
    } // method showKeyboard

} // class LowKeyboardFeatureBase
