/*
 * Opens the user detail screen when a search result of type "user" is tapped, passing the
 * element's id as the "userid" extra and request code 1002 so the launching Activity can receive a
 * result; taps on any other element type do nothing.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.photoselector.util.CommonUtils;

public class SearchItemClickListener implements AdapterView.OnItemClickListener {

    private SearchAdapter searchAdapter;
    public SearchItemClickListener(SearchAdapter searchAdapter) {
        this.searchAdapter = searchAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Element element = (Element) searchAdapter.getItem(position);
        if (element.getType().equals("user")) {
            // 查看用户
            Intent intent = new Intent();
            // The view's context is cast to Activity, so the list must be hosted directly in one.
            intent.setClass(view.getContext(), ViewUserActivity.class);
            intent.putExtra("userid", element.getId());
            CommonUtils.launchActivityForResult(
                    (Activity) view.getContext(), intent,
                    1002);
        }

    }

}
