package com.priberel.taskmsg.keyboard.view;

import android.content.Context;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;

/**
 * 输入框：输入的表情码显示为表情图片
 */
public class EmoticonsEditText extends EditText {
    public static final int WRAP_FONT = -1;
    public static final int WRAP_DRAWABLE = -2;

    public EmoticonsEditText(Context context) {
        super(context);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (getText() == null || lengthAfter == 0) return;
        for (ImageSpan old : getText().getSpans(0, getText().length(), ImageSpan.class)) {
            getText().removeSpan(old);
        }
        EmoticonsRexgexUtils.setTextFace(getContext(), this, getText().toString(), getText(), WRAP_FONT, WRAP_FONT);
    }
}
