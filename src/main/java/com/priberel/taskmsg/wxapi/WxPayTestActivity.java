package com.priberel.taskmsg.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 微信支付测试（调试用）：显示微信客户端与配置信息，提交一笔1分钱的统一下单并显示微信支付的返回，
 * 下单成功时调起微信支付，并显示微信返回的支付结果
 */
public class WxPayTestActivity extends BaseActivity {
    private TextView tv_info;
    private Button btn_order;
    private IWXAPI api;
    private Handler handler = new Handler();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errCode = intent.getStringExtra("errCode");
            String msg = "0".equals(errCode) ? "支付成功" : "-2".equals(errCode) ? "用户取消了支付" : "支付失败";
            log("微信返回：errCode=" + errCode + " prepayId=" + intent.getStringExtra("prepayId") + "（" + msg + "）");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_test);
        ((TextView) findViewById(R.id.txt_title)).setText("微信支付测试");
        tv_info = (TextView) findViewById(R.id.tv_info);
        btn_order = (Button) findViewById(R.id.btn_order);
        api = WXAPIFactory.createWXAPI(this, WxUtil.APP_ID);
        api.registerApp(WxUtil.APP_ID);
        tv_info.setText("AppID：" + WxUtil.APP_ID + "\n商户号：" + WxUtil.MCH_ID
                + "\n微信已安装：" + (api.isWXAppInstalled() ? "是（API " + api.getWXAppSupportAPI() + "）" : "否")
                + "\n本机IP：" + WxUtil.getLocalIpAddress(this));
        registerReceiver(receiver, new IntentFilter("com.lnxyn.wxresult"));
    }

    private void log(final String line) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv_info.append("\n" + line);
            }
        });
    }

    /** 提交1分钱的统一下单 */
    public void onOrderClick(View v) {
        btn_order.setEnabled(false);
        final String tradeNo = "test" + System.currentTimeMillis();
        log("统一下单：" + tradeNo);
        new Thread() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("appid", WxUtil.APP_ID));
                    params.add(new BasicNameValuePair("body", "支付测试"));
                    params.add(new BasicNameValuePair("mch_id", WxUtil.MCH_ID));
                    params.add(new BasicNameValuePair("nonce_str", WxUtil.getNonceStr()));
                    params.add(new BasicNameValuePair("notify_url", "http://127.0.0.1/notify"));
                    params.add(new BasicNameValuePair("out_trade_no", tradeNo));
                    params.add(new BasicNameValuePair("spbill_create_ip", WxUtil.getLocalIpAddress(WxPayTestActivity.this)));
                    params.add(new BasicNameValuePair("total_fee", "1"));
                    params.add(new BasicNameValuePair("trade_type", "APP"));
                    params.add(new BasicNameValuePair("sign", WxUtil.getSign(params)));
                    String xml = new String(WxUtil.toXml(params).getBytes("UTF-8"), "ISO-8859-1");
                    String content = new String(WxUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", xml), "UTF-8");
                    Map<String, String> res = WxUtil.decodeXml(content);
                    log("返回：" + res.get("return_code") + " " + (res.get("return_msg") == null ? "" : res.get("return_msg")));
                    if ("SUCCESS".equals(res.get("return_code"))) {
                        if ("SUCCESS".equals(res.get("result_code"))) {
                            PayReq req = new PayReq();
                            req.appId = WxUtil.APP_ID;
                            req.partnerId = WxUtil.MCH_ID;
                            req.prepayId = res.get("prepay_id");
                            req.packageValue = "Sign=WXPay";
                            req.nonceStr = res.get("nonce_str");
                            req.timeStamp = String.valueOf(WxUtil.genTimeStamp());
                            List<NameValuePair> sp = new LinkedList<NameValuePair>();
                            sp.add(new BasicNameValuePair("appid", req.appId));
                            sp.add(new BasicNameValuePair("noncestr", req.nonceStr));
                            sp.add(new BasicNameValuePair("package", req.packageValue));
                            sp.add(new BasicNameValuePair("partnerid", req.partnerId));
                            sp.add(new BasicNameValuePair("prepayid", req.prepayId));
                            sp.add(new BasicNameValuePair("timestamp", req.timeStamp));
                            req.sign = WxUtil.getSign(sp);
                            log("调起微信支付：" + (api.sendReq(req) ? "已发送" : "发送失败"));
                        } else {
                            log("下单失败：" + res.get("err_code") + " " + res.get("err_code_des"));
                        }
                    }
                } catch (Exception e) {
                    log("下单失败：" + e.getMessage());
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_order.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
