/*
 * Base for tab pages: subclasses must handle being selected and the back key, and they carry a
 * context and a title.
 */
package com.priberel.taskmsg.ui;

import android.app.Fragment;
import android.content.Context;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.Utility;

public  abstract class BaseTabFragment extends Fragment {
    public abstract void onSelect();
    public abstract void onBackKey();

    public Context context;
    public  String title = "";

    public MeansApplication getApp(Context context){
        MeansApplication app = Utility.GetApplication(context);
        return app;
    }
}
