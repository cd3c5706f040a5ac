package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 邮件地址输入框：地址之间以空格分隔，输入完成（后跟空格）的地址显示为标签。
 * getText() 仍然是以空格分隔的地址文本；删掉地址后的空格，标签即变回可编辑的文字。
 */
public class MailEditText extends EditText {
    private final List<MailEditTextEntity> entities = new ArrayList<MailEditTextEntity>();
    private TextWatcher watcher;

    public MailEditText(Context context) {
        super(context);
        init();
    }

    public MailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MailEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshChips(s);
            }
        };
        addTextChangedListener(watcher);
    }

    /**
     * 在末尾追加一个邮箱地址（以空格分隔）
     */
    public void appendContent(String email) {
        if (email == null || email.trim().length() == 0) {
            return;
        }
        Editable text = getText();
        if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
            text.append(' ');
        }
        text.append(email.trim()).append(' ');
        setSelection(getText().length());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (entities != null && getEditableText() != null) {
            refreshChips(getEditableText());
        }
    }

    /** 为每个以空格结尾的地址重新生成标签 */
    private void refreshChips(Editable s) {
        for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
            if (span.getDrawable() instanceof MailEditTextDrawable) {
                s.removeSpan(span);
            }
        }
        entities.clear();
        int i = 0;
        int len = s.length();
        while (i < len) {
            while (i < len && s.charAt(i) == ' ') i++;
            int start = i;
            while (i < len && s.charAt(i) != ' ') i++;
            if (i < len && i > start) {// 后面有空格：地址输入完成
                MailEditTextEntity e = new MailEditTextEntity();
                e.name = s.subSequence(start, i).toString();
                e.start = start;
                e.end = i;
                e.drawable = new MailEditTextDrawable(e.name, getPaint(), Color.parseColor("#252525"), Color.parseColor("#d6e9ff"));
                s.setSpan(new ImageSpan(e.drawable, ImageSpan.ALIGN_BOTTOM), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                entities.add(e);
            }
        }
    }

    public void onDestroy() {
        if (watcher != null) {
            removeTextChangedListener(watcher);
            watcher = null;
        }
        entities.clear();
    }
}
