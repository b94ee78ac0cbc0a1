/*
 * Turns text changes, key events and the Done action of an edit field into native key messages.
 * onTextChanged compares each new text with the last one it saw, then sends the inserted
 * characters or one delete per removed character. setSendChars(false) stops the sending but still
 * tracks the text, and onTextReset clears the remembered text.
 */
package com.brilabex.aura.feature.keyboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brilabex.aura.BrilabexMain;

public class SimpleTextWatcher implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, OnEditTextResetListener {

    /**
     * Text as of the last length change, which the next change is measured against.
     */
    private String oldText = "";
    private OnEditTextModifiedListener mListener;
    private boolean mSendChars = true;

    SimpleTextWatcher(OnEditTextModifiedListener listener) {
        mListener = listener;
    }

    /**
     * Each key goes out as two KeyMessage calls, with 0 and then 1 as the second argument. Nothing
     * is sent when no BrilabexMain instance exists.
     */
    static void sendKey( int keyCode, boolean longpress)
    {
            if (!BrilabexMain.exists()) return;
            BrilabexMain.getInstance().KeyMessage(keyCode, 0, longpress);
            BrilabexMain.getInstance().KeyMessage(keyCode, 1, longpress);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean bHandled = false;
        if(actionId == EditorInfo.IME_ACTION_DONE){

            // Done is forwarded as key code 10000. Other actions return false, leaving them
            // unconsumed.
            sendKey(10000, false);
            bHandled =  true;
        }
        return bHandled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(BrilabexMain.getInstance() != null) {

            if(event.getAction() == KeyEvent.ACTION_DOWN){
                BrilabexMain.getInstance().getEventService().onKeyDown(keyCode, event);
            }else if(event.getAction() == KeyEvent.ACTION_UP){
                BrilabexMain.getInstance().getEventService().onKeyUp(keyCode, event);
            }

    }
        // Always consumes the key event, even when BrilabexMain is missing.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int nNewLen = s.length();
        int nOldLen = oldText.length();

        // A replacement that keeps the length, such as "ab" to "ax", sends nothing and leaves
        // oldText as it was.
        if(nNewLen == nOldLen)
            return;

        String sNewText = s.toString();
        boolean bModifiedSpace = false;

        // A single character put before unchanged old text is moved to the end. For example, old
        // "ab" and new "xab" become "abx".
        if (nNewLen == (nOldLen + 1) && nOldLen > 0 && sNewText.substring(1).equals(oldText)) {
            if (sNewText.charAt(0) != oldText.charAt(0)) {
                bModifiedSpace = true;
                sNewText = sNewText.substring(1) + sNewText.charAt(0);
            }
        }
        int nDiff = nNewLen - nOldLen;

        if(mSendChars) {
            if (nDiff > 0) {
                // Inserted characters are sent with longpress true. Removals send one delete per
                // lost character whatever their position, so "abcd" to "ab" sends two.
                for (int i = start + before; i < start + count; i++) {
                    sendKey(s.charAt(i), true);
                }
            } else {
                nDiff *= -1;
                for (int i = 0; i < nDiff; i++) {
                    sendKey(KeyEvent.KEYCODE_DEL, false);
                }
            }
        }
        // Stored before notifying, so the text set back on the edit matches oldText. Its length is
        // unchanged, so it sends nothing again.
        oldText = sNewText;
        if (bModifiedSpace && mListener != null) {
            mListener.onEditTextModified(sNewText);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    public interface OnEditTextModifiedListener{
        public void onEditTextModified(String modifiedText);
    }

    @Override
    public void onTextReset() {
        oldText = "";
    }

    void setSendChars(boolean sendCharacters) {
        mSendChars = sendCharacters;
    }

}
