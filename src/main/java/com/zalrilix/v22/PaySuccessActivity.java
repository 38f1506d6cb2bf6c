/*
 * Shows the result screen after a package purchase. onCreate reads pid, binds the views and
 * fetches the package through PackageTask; PackageInfoCallback then fills in the name and price.
 * The title bar's done button and the check-list button each leave this screen, one by sending an
 * action with pid and the other by opening MyBoughtActivity.
 */
package com.zalrilix.v22;

import app.book.PackageCallback;
import app.book.PackageTask;
import app.book.PriceFormatter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {
	Button checkListButton;
	private TextView sumView;
	private ViewGroup titleBar;
	private TextView nameView;
	/**
	 * Set to -1 when the intent has no "pid"; that value is still sent to PackageTask.
	 */
	int pid;
	void bindViews() {
		titleBar = (LinearLayout) findViewById(R.id.pay_success_title);
		nameView = (TextView) findViewById(R.id.pay_success_name_id);
		sumView = (TextView) findViewById(R.id.pay_success_sum_id);
		checkListButton=(Button)findViewById(R.id.pay_success_btn_id);
		// The done button sends the "com.zalrilix.respkg.bought" action with pid, then closes this
		// screen.
		multiFunctionTitleBarInLinearLayout( titleBar,  "支付结果",  R.drawable.done, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent();
						intent.setAction("com.zalrilix.respkg.bought");
						intent.putExtra("pid", pid);
						startActivity(intent);
						finish();
					}
				} );
	}
	void loadPackageInfo(){
		new PackageTask(new PackageInfoCallback()).execute(pid);
		
	}
	class PackageInfoCallback implements PackageCallback{

		@Override
		public void onPackageLoaded(JSONObject resJo) {
			try {
				JSONObject dataJo=resJo.optJSONObject("data");
				System.out.println(dataJo.toString());
				// optJSONObject gives null when "data" is absent; null or an empty object shows
				// the failure toast. A missing "package_name" shows "未知" and a missing price shows
				// as 0.
				if (dataJo!=null&&dataJo.length()!=0 ){
					int price=dataJo.optInt("price");
					nameView.setText(dataJo.optString("package_name","未知"));
					String msum=PriceFormatter.formatPrice(String.valueOf(price));
					sumView.setText("¥"+msum);
				} else{
					Toast.makeText(PaySuccessActivity.this, "获取资源包信息失败", Toast.LENGTH_SHORT).show();
				}	
			} catch (Exception e) {
				Toast.makeText(PaySuccessActivity.this, "获取资源包信息失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/**
	 * Opens MyBoughtActivity and finishes, so going back does not return to this result screen.
	 */
	public void onCheckPayListBtnClick(View view){	
		Intent intent=new Intent(this,MyBoughtActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_pay_result);
		// Read before loadPackageInfo, which sends it to PackageTask.
		pid=getIntent().getIntExtra("pid", -1);
		bindViews();	
		loadPackageInfo();

	}

}
