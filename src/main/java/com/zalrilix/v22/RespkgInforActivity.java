/*
 * Shows one resource package, fetched by id, and lets the user buy it. onCreate reads the "pid"
 * extra and the intent action, then loadPackage starts a PackageInfoTask whose reply reaches
 * DetailCallback, which fills the views and stores price and pkgName in fields. onBuyBtnClick
 * sends pid and price to a CreateOrderTask, and PurchaseCallback reads the same fields to open the
 * payment screen with the new order number. Until a detail reply with data arrives, price holds 0
 * and pkgName holds null, and those are the values a purchase would use.
 */
package com.zalrilix.v22;

import app.book.ConfirmDialog;
import app.book.CreateOrderTask;
import app.book.CustomDialog;
import app.book.OrderCreatedListener;
import app.book.PackageInfoTask;
import app.book.PriceFormatter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONObject;

public class RespkgInforActivity extends BaseActivity{

    /**
     * Row holding the price; onCreate sets its first visibility from the action and DetailCallback
     * may hide it after the reply.
     */
    LinearLayout sumLayout;

    /**
     * pid comes from the intent and is -1 when the extra is absent; price is filled from the
     * reply's "price" field and travels to both the order task and the payment screen.
     */
    int pid, price;
    String pkgName;

    //controls
    ViewGroup titleBar;
    TextView bookNameText, nameText, creatorText, amountText, sumText, introduceText;
    ImageView typeImage;
    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v22_respkg_detail);

        initViews();

        Intent intent = getIntent();
        // -1 is the marker loadPackage turns into the not-found dialog instead of a request.
        pid = intent.getIntExtra("pid", -1);

        String action = intent.getAction();

        // "bought" hides the price row, and DetailCallback never shows it again. "nobought" shows
        // it, but DetailCallback hides it again for any type other than 1. Any other action goes
        // to the not-found dialog, as does an intent without an action.
        if("com.zalrilix.respkg.bought".equals(action)) {
            loadPackage(pid);
            sumLayout.setVisibility(View.GONE);
        }else if("com.zalrilix.respkg.nobought".equals(action)) {
            loadPackage(pid);
            sumLayout.setVisibility(View.VISIBLE);
        }else {
            showNotFoundDialog();
        }

    }

    /**
     * Returns right after the dialog for -1, so no task starts; for any other id the reply is
     * handled by DetailCallback.
     */
    void loadPackage(int packageId){
        if(packageId == -1){
            showNotFoundDialog();
            return;
        }

        PackageInfoTask packageInfoTask = new PackageInfoTask(new DetailCallback());
        packageInfoTask.execute(packageId);
    }

    /**
     * Must run after setContentView, since every lookup searches that layout; the title view must
     * really be a LinearLayout or the cast throws.
     */
    void initViews(){
        titleBar = (LinearLayout) findViewById(R.id.respkg_detail_title);

        nameText = (TextView) findViewById(R.id.pkg_detail_name_id);
        bookNameText = (TextView) findViewById(R.id.pkg_detail_book_name_id);
        creatorText = (TextView) findViewById(R.id.pkg_detial_creator_id);
        amountText = (TextView) findViewById(R.id.pkg_detail_amount_id);

        sumLayout = (LinearLayout) findViewById(R.id.pkg_detail_sum_layout_id);
        sumText = (TextView) findViewById(R.id.pkg_detail_sum_id);

        typeImage = (ImageView) findViewById(R.id.respkg_detail_type_image_id);
        introduceText = (TextView) findViewById(R.id.respkg_detail_id);

        buyButton = (Button) findViewById(R.id.buy_respkg_id);

        setTitleBar(titleBar, "资源包详情", false);
    }

    // Open the resource list
    public void onRespkgContentClick(View view){
        // Only the id is passed on, so the content screen opens even if the details never loaded.
        Intent intent = new Intent(RespkgInforActivity.this, RespkgContentActivity.class);
        intent.putExtra("pid", pid);

        startActivity(intent);
    }

    // Buy
    public void onBuyBtnClick(View view){
        // Uses whatever price the last detail reply stored, so a tap before that reply sends 0.
        CreateOrderTask orderTask = new CreateOrderTask(new PurchaseCallback());
        orderTask.execute(pid, price);
    }

    // Shows the package details
    public class DetailCallback{
        DetailCallback() {}

        /**
         * "code" is read with getInt, so a reply without it throws and ends in the catch toast;
         * 10000 fills the views, 10004 shows the exit dialog, 14601 the not-found dialog, and any
         * other code a toast.
         */
        public void onDetailResult(JSONObject json) {
            try {
                int errorCode = json.getInt("code");
                if(errorCode == 10000) {
                    JSONObject pkgJson = json.optJSONObject("data");
                    System.out.println(pkgJson);
                    // A missing or empty "data" object counts as no data and leaves the views as they are.
                    boolean dataValid = (pkgJson != null) && (pkgJson.length() != 0);

                    if(dataValid) {
                        // optInt turns a missing price into 0; pkgName is kept for
                        // PurchaseCallback, which puts it in the payment bundle.
                        price = pkgJson.optInt("price");
                        pkgName = pkgJson.optString("package_name");

                        // The "未知" fallback is used only when the key is absent; introduce has no
                        // fallback and shows empty text instead.
                        nameText.setText(pkgJson.optString("package_name", "未知"));
                        bookNameText.setText(pkgJson.optString("book_name", "未知"));
                        creatorText.setText(pkgJson.optString("name", "未知"));
                        // Appending "" turns the count into text; a missing res_num shows 0.
                        amountText.setText(pkgJson.optInt("res_num") + "");
                        introduceText.setText(pkgJson.optString("introduce"));

                        //type will be used to judge whether to show the type logo
                        int type = pkgJson.optInt("type");
                        // The type picks the logo and decides the price row: only type 1 leaves
                        // the row as it is and fills it with "¥" followed by PriceFormatter's text
                        // for price, so a "bought" launch still keeps the row hidden.
                        switch(type) {
                            case 0:
                                typeImage.setImageResource(R.drawable.respkg_type_open);
                                sumLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                typeImage.setImageResource(R.drawable.respkg_type_pay);
                                String priceText = PriceFormatter.formatPrice(String.valueOf(price));
                                sumText.setText("¥"+priceText);
                                break;
                            case 2:
                                typeImage.setImageResource(R.drawable.respkg_type_legal);
                                sumLayout.setVisibility(View.GONE);
                                break;
                            // Unknown types hide the price and clear any logo already set.
                            default:
                                sumLayout.setVisibility(View.GONE);
                                typeImage.setImageDrawable(null);
                        }
                    }
                }else if(errorCode == 10004) {
                    exitAppDialog(RespkgInforActivity.this);
                }else if(errorCode == 14601) {
                    showNotFoundDialog();
                }else{
                    Toast.makeText(RespkgInforActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RespkgInforActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class PurchaseCallback implements OrderCreatedListener{

        @Override
        public void onOrderCreated(JSONObject json) {
            try {
                // optInt makes a missing code 0, which falls to the toast; getJSONObject and
                // getString throw when "data" or "out_trade_no" is missing, landing in the catch.
                int errorCode = json.optInt("code");
                if(errorCode == 10000) {

                    JSONObject jsonOrderInfo = json.getJSONObject("data");
                    String orderId = jsonOrderInfo.getString("out_trade_no");
                    String pkgName = RespkgInforActivity.this.pkgName;
                    int pid = RespkgInforActivity.this.pid;
                    int price = RespkgInforActivity.this.price;

                    Bundle bundle = new Bundle();
                    bundle.putString("out_trade_no", orderId);
                    bundle.putString("pkg_name", RespkgInforActivity.this.pkgName);
                    bundle.putInt("pid", pid);
                    // The stored price is passed under the key "fen" together with the order
                    // number, package name and id.
                    bundle.putInt("fen", price);
                    Intent intent = new Intent(RespkgInforActivity.this, PayForRespkgActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    // Closing this screen means going back from payment does not return to the
                    // details.
                    finish();

                }else if(errorCode == 10004) {
                    exitAppDialog(RespkgInforActivity.this);
                }else{
                    Toast.makeText(RespkgInforActivity.this, "对不起，操作失败，请重试！", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e) {
                Toast.makeText(RespkgInforActivity.this, "对不起，操作失败，请重试！", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The dialog cannot be cancelled, so its only button is the way out, and that button finishes
     * the activity.
     */
    private void showNotFoundDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(RespkgInforActivity.this);
        builder.setMessage("对不起，未找到对应的资源包！");
        builder.setTitle("提示");
        builder.setPositiveButton("知道了", listener);
        CustomDialog customDialog = builder.create();
        customDialog.setCancelable(false);
        customDialog.show();
    }
}
