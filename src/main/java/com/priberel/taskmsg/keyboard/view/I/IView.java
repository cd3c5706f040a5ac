/*
 * Callbacks an emoticon view receives when an item is displayed or clicked and when its pager
 * moves to another page position.
 */
package com.priberel.taskmsg.keyboard.view.I;

import com.priberel.taskmsg.keyboard.bean.EmoticonBean;

public interface IView {

    void onItemDisplay(EmoticonBean bean);

    void onItemClick(EmoticonBean bean);

    void onPageChangeTo(int position);
}
