/*
 * Contract for an emoticon keyboard view that is configured by passing it an
 * EmoticonsKeyboardBuilder.
 */
package com.priberel.taskmsg.keyboard.view.I;

import com.priberel.taskmsg.keyboard.utils.EmoticonsKeyboardBuilder;

public interface IEmoticonsKeyboard {

    void setBuilder(EmoticonsKeyboardBuilder builder);
}
