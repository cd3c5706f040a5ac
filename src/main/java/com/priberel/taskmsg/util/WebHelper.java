package com.priberel.taskmsg.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priberel.taskmsg.plugin.WebAppInterface;
import com.priberel.taskmsg.plugin.WebInterface;
import com.priberel.taskmsg.ui.BlankActivity;

/**
 * WebView 初始化及调用页面 js
 */
public class WebHelper {
    /** 新版 JSON 接口（plugin.WebInterface）在页面中的对象名 */
    public static final String JS_INTERFACE = "WebInterface";
    /** 旧版接口（plugin.WebAppInterface）在页面中的对象名 */
    public static final String JS_APP_INTERFACE = "WebAppInterface";

    /**
     * 在页面中执行一段 js（可在任意线程调用，按调用顺序在界面线程执行）
     * @param webView 页面
     * @param js js语句，如 onScanBarcode('xxx');
     */
    public static void CallJs(final WebView webView, final String js) {
        if (webView == null || js == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        });
    }

    /**
     * 初始化 WebView：开启 js、本地存储，注册 js 接口，页面加载进度/出错交给 BlankActivity 显示
     * @param webView 页面
     * @param context 所在页面
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static void InitWebView(WebView webView, final Context context) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 本地页面（file:///android_asset/www/）需访问服务端
            ws.setAllowUniversalAccessFromFileURLs(true);
        }
        ws.setDefaultTextEncodingName("utf-8");
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.addJavascriptInterface(new WebInterface(context, webView), JS_INTERFACE);
        webView.addJavascriptInterface(new WebAppInterface(context, webView), JS_APP_INTERFACE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本地页面、服务端页面及与当前页面同一站点的页面在本页打开
                if (url.startsWith("file://") || url.startsWith(Utility.GetApplication(context).getServerUrl())
                        || (url.startsWith("http") && view.getUrl() != null
                        && String.valueOf(Uri.parse(url).getHost()).equals(Uri.parse(view.getUrl()).getHost()))) {
                    return false;
                }
                // 其他站点的 http:、https: 链接及 tel:、mailto:、sms: 等交给系统
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).showLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).hideLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Utility.DebugMsg("页面加载失败：" + failingUrl + " " + description);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).errPage();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).progress(newProgress);
                }
            }
        });
    }
}
