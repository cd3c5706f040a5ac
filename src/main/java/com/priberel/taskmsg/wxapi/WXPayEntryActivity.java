package com.priberel.taskmsg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.priberel.taskmsg.util.Utility;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调（由微信按约定的类名启动）：把微信返回的结果广播给发起支付的页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxUtil.APP_ID);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Utility.DebugMsg("微信支付结果：" + resp.errCode + " " + resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("com.lnxyn.wxresult");
            intent.setPackage(getPackageName());
            intent.putExtra("errCode", String.valueOf(resp.errCode));
            intent.putExtra("prepayId", resp instanceof PayResp ? ((PayResp) resp).prepayId : null);
            sendBroadcast(intent);
        }
        finish();
    }
}
