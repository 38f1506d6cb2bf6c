/*
 * Confirms and runs payment for a resource package. onCreate binds the views, reads the package
 * name, trade number, pid and amount, fills the labels, and registers a receiver for the broadcast
 * payment result; onDestroy unregisters it. The user picks a method with onHowToPayClick, and
 * onPayBtnClick starts PayRequestTask with the trade number, using WeChatPayHandler or
 * AliPayHandler. A result arrives through the receiver or through payHandler. Both then run
 * OrderQueryTask with outTradeNo, and PayResultCallback opens PaySuccessActivity, shows a failure
 * dialog or finishes.
 */
package com.zalrilix.v22;

import app.book.AliPayHandler;
import app.book.ConfirmDialog;
import app.book.CustomDialog;
import app.book.OrderQueryTask;
import app.book.PayRequestTask;
import app.book.PriceFormatter;
import app.book.WeChatPayHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONObject;

public class PayForRespkgActivity extends BaseActivity {
	String pkgName,outTradeNo;
	/**
	 * payAmount comes from the "fen" extra and is only passed to PriceFormatter for display.
	 */
	int pid,payAmount;

	ViewGroup titleBar;
	TextView pkgNameView;
	TextView sumView;
	RelativeLayout zhifubaoLayout;
	RelativeLayout weixinLayout;
	Button payButton;
	RadioButton weixinRadio;
	RadioButton zhifubaoRadio;
	
	/**
	 * Starts false, so the AliPayHandler path is used until the weixin layout is clicked.
	 */
	private boolean weixinSelected=false;

	void bindViews() {
		titleBar = (ViewGroup) findViewById(R.id.certain_pay_title);
		pkgNameView = (TextView) findViewById(R.id.certain_to_pay_pkg_name_id);
		sumView = (TextView) findViewById(R.id.certain_topay_sum_id);
		zhifubaoLayout = (RelativeLayout) findViewById(R.id.zhifubao_pay_id);
		weixinLayout = (RelativeLayout) findViewById(R.id.weixin_pay_id);
		payButton = (Button) findViewById(R.id.certain_to_pay_btn_id);
		weixinRadio=(RadioButton)findViewById(R.id.weixin_radio_id);
		zhifubaoRadio=(RadioButton)findViewById(R.id.zhifubao_radio_id);
		setTitleBar(titleBar, "确认支付", false);
	}
	
	BroadcastReceiver receiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing the default 100 matches neither branch, so it falls to the
			// error toast and finish.
			int errCode=intent.getIntExtra("errCode", 100);
			// 微信支付结果：-2 用户取消，0 成功，-1 一般错误
			if(errCode==-2){
				Toast.makeText(context, "用户取消", Toast.LENGTH_SHORT).show();
			}
			else if(errCode==-1|errCode==0){
				new OrderQueryTask(new PayResultCallback()).execute(outTradeNo);
				Log.d("微信状态码", ""+errCode);
			}
			else {
				Toast.makeText(context,"操作失败，请重试。", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	};
	/**
	 * Given to AliPayHandler. Only messages with what 2047 are handled. Status "6001" shows a
	 * cancel toast and "6002" a network error toast; any other status queries the order.
	 */
	Handler payHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==2047){
				String resultStatus=msg.getData().getString("resultStatus");
				if (resultStatus.equals("6001")){
					Toast.makeText(PayForRespkgActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
				}
				else if (resultStatus.equals("6002")){
					Toast.makeText(PayForRespkgActivity.this, "网络连接出错，请检查网络。", Toast.LENGTH_SHORT).show();
				}
				else{
					new OrderQueryTask(new PayResultCallback()).execute(outTradeNo);
				}			
			}
		}
		
	};
	
	/**
	 * "code", "data" and "data.result" are all read before branching, so a reply missing any of
	 * them throws and goes to the toast-and-finish path. Code 10000 with "SUCCESS" opens the
	 * success screen with pid and closes this one; 10000 with any other result does nothing and
	 * keeps the screen. Code 13802 with "FAIL" shows the fail dialog, using an empty message if
	 * none is given. Code 10004 opens exitAppDialog.
	 */
	public class PayResultCallback {
		public void handleResponse(JSONObject resultJo){
			Log.e("支付宝", "555555"+resultJo);
			try {
				int code=resultJo.getInt("code");
				JSONObject dataO=resultJo.getJSONObject("data");
				String result=dataO.getString("result");
	            Log.e("result",result);
				if (code==10000 ) {
					if(result.equals("SUCCESS")){
						Intent intent = new Intent(PayForRespkgActivity.this, PaySuccessActivity.class);
						intent.putExtra("pid", pid);
						startActivity(intent);
						PayForRespkgActivity.this.finish();
					}
						
				}
					
				else if (code==13802){
					if(result.equals("FAIL")){
						String message=dataO.optString("message");
						showPayFailDialog(PayForRespkgActivity.this, message);
					}	
				}
				
				else if (code==10004)
					exitAppDialog(PayForRespkgActivity.this);
				else {
					Toast.makeText(PayForRespkgActivity.this, "对不起，操作失败，请稍后重试。", Toast.LENGTH_LONG).show();
					Log.e("失败", "66666666666"+code);
					PayForRespkgActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PayForRespkgActivity.this, "对不起，操作失败，请稍后重试。", Toast.LENGTH_LONG).show();
				Log.e("失败", "7777777777"+e);
				PayForRespkgActivity.this.finish();
			}
		  }		
		}
	/**
	 * The dialog cannot be cancelled, so only its button closes it, and that button also finishes
	 * the activity.
	 */
	public void showPayFailDialog(Context context,String message){
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				context);
		builder.setMessage("对不起，支付失败\n"+message);
		builder.setTitle("支付失败");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PayForRespkgActivity.this.finish();
			}
		});
		CustomDialog customDialog = builder.create();
		customDialog.setCancelable(false);
		customDialog.show();
		
	}
	/**
	 * Writes into the views, so bindViews must run first. The amount goes to PriceFormatter as a
	 * decimal string, for example 1990 becomes "1990", and the formatted price is shown with a "¥"
	 * prefix in both the sum and the button.
	 */
	void readExtras() {
		Bundle extras = getIntent().getExtras();
		pkgName = extras.getString("pkg_name");
		outTradeNo=extras.getString("out_trade_no");
		pid=extras.getInt("pid");
		payAmount = extras.getInt("fen");
		String price = "¥" + PriceFormatter.formatPrice(payAmount + "");
		pkgNameView.setText(pkgName);
		sumView.setText(price);
		payButton.setText("确认支付" + price);
	}
	/**
	 * The action must match the one the payment result sender broadcasts; the receiver stays
	 * registered until onDestroy.
	 */
	void registerPayReceiver(){
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.zalrilix.weixin.pay.result");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_certain_to_pay);
		bindViews();
		readExtras();
		registerPayReceiver(); 
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * Both radios are cleared first so that only one ends up checked; any view other than
	 * weixin_pay_id selects the other option.
	 */
	public void onHowToPayClick(View view) {
		weixinRadio.setChecked(false);
		zhifubaoRadio.setChecked(false);
		if (view.getId() == R.id.weixin_pay_id) {
			weixinRadio.setChecked(true);
			weixinSelected=true;
		} else {
			zhifubaoRadio.setChecked(true);
			weixinSelected=false;
		}
	}

	public void onPayBtnClick(View view) {
		if (view.getId() == R.id.certain_to_pay_btn_id) {
			// Created before either handler because both are given refreshDialog; the second task
			// argument is "0" for WeChatPayHandler and "1" for AliPayHandler.
			createRefreshDialog(this);
			if(weixinSelected){
				WeChatPayHandler weChatHandler=new WeChatPayHandler(this, refreshDialog);
				new PayRequestTask(weChatHandler).execute(outTradeNo,"0");
			}
			else{
				AliPayHandler alipayHandler=new AliPayHandler(this, refreshDialog, payHandler);
				new PayRequestTask(alipayHandler).execute(outTradeNo,"1");
			}
		}
	}
}
