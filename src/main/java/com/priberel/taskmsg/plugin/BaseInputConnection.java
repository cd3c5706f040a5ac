package com.priberel.taskmsg.plugin;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * 网页输入连接：转发给WebView原有的输入连接；页面通过SetKeyboardAble(false)禁用键盘时不接受输入
 */
public class BaseInputConnection extends InputConnectionWrapper {
    private final View targetView;

    public BaseInputConnection(View targetView, boolean fullEditor, InputConnection target) {
        super(target != null ? target : new android.view.inputmethod.BaseInputConnection(targetView, fullEditor), true);
        this.targetView = targetView;
    }

    private boolean keyboardAble() {
        return !(targetView instanceof MeansWebview) || ((MeansWebview) targetView).keyboardAble;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        return keyboardAble() && super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return keyboardAble() && super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return keyboardAble() && super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return keyboardAble() && super.sendKeyEvent(event);
    }
}
