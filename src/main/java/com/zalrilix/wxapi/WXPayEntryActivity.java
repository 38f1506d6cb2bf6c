package com.zalrilix.wxapi;

import app.book.WeChatPayHandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Opened by WeChat after a payment. Hands the result to the pay screen as the broadcast
 * "com.zalrilix.weixin.pay.result" with the int extra errCode, then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, WeChatPayHandler.registeredAppId, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent("com.zalrilix.weixin.pay.result");
		intent.putExtra("errCode", resp.errCode);
		sendBroadcast(intent);
		finish();
	}
}
