/*
 * WebView that remembers the exact URL given to loadUrl and returns it from getUrl, even when a
 * local .html URL is loaded without its query string. Below API 19, loadUrl compares the current
 * height with the tallest height seen, treats a drop of more than 100 pixels as an open soft
 * keyboard and asks to show it. Input connections are wrapped in BaseInputConnection. jsQueue is
 * created only by init, which only the two-argument constructor calls.
 */
package com.priberel.taskmsg.plugin;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.priberel.taskmsg.im.MsgQueue;

public class MeansWebview extends WebView{

    /**页面布局时最大高度**/
    private int maxHeight = 0;
    private int cHeight = 0;

    public boolean keyboardAble = true;

    public String realUrl;//记录传入的完整url，供getUrl()返回

    //供js插件调用的事件消息队列
    public MsgQueue jsQueue = null;

    public MeansWebview(Context context) {
        super(context);
    }

    public MeansWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeansWebview(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeansWebview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Repeated calls keep the existing queue.
     */
    public void init() {
        if(jsQueue==null){
            jsQueue = new MsgQueue();
        }
    }

    @Override
    public void loadUrl(String url) {
        realUrl = url;//记录真正的url值

        if(url.startsWith("file:///")&&url.contains("?")){
            String[] urls = url.split("\\?");
            if(urls[0].endsWith(".html")){
                url = urls[0] ;//本地html去掉?后的参数再加载
            }
        }

        cHeight = this.getHeight();

        // Height is 0 before layout; skipping it keeps maxHeight from being reset.
        if(cHeight ==0){
            //高度为0时不更新maxHeight
        }else{
            maxHeight = Math.max(maxHeight, cHeight);//当前高度 最大高度
        }

        super.loadUrl(url);

        if(android.os.Build.VERSION.SDK_INT < 19){//4.4以下的版本手动弹出输入法
            // With maxHeight 1200 and current height 700 the gap is 500, above 100, so input is
            // requested.
            if(maxHeight - cHeight>100) {//说明弹出输入法了
                //页面变短则弹出输入法
                InputMethodManager mgr = (InputMethodManager) this.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                mgr.showSoftInput(this.findFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }



    @Override
    public String getUrl() {
        // An empty or null realUrl falls back to the WebView's own URL.
        return !TextUtils.isEmpty(realUrl)?realUrl:super.getUrl();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // The WebView's own connection goes in as the third argument, with false as the second.
        return new BaseInputConnection(this, false, ic);
    }
}
