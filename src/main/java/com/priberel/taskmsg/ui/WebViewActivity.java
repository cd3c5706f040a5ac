package com.priberel.taskmsg.ui;

import android.webkit.WebView;

/**
 * 承载网页应用的界面（BlankActivity、WorkcircleWeb）；webView由子类创建，JS插件经此访问
 */
public abstract class WebViewActivity extends BaseActivity {
    public WebView webView;
}
