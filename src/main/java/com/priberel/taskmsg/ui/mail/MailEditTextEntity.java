/*
 * Holds one emoticon span in mail edit text: its text, start and end offsets, edited and selected
 * flags, drawable and an extra key.
 */
package com.priberel.taskmsg.ui.mail;

public class MailEditTextEntity {
	public String name = null;// 封装表情文本
	public int start = 0;// 表情的起始位置
	public int end = 0;// 表情的结束位置
	public boolean isDirty = false;// 表情文字被编辑过
	public boolean isSelected = false;// 是否已选中
	public MailEditTextDrawable drawable = null;// 表情Drawable
	public String outKey = null;
}
