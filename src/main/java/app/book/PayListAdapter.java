/*
 * Shows a list of orders held in a JSONArray, one row per JSON object, and turns the row buttons
 * into Handler messages. getView reuses rows through ViewHolder, fills the text fields from the
 * order's keys and sets the status through updateStatus, which hides the action buttons of paid
 * orders. Cancel and pay clicks send the order's trade number and other fields to the handler,
 * which does the actual work.
 */
package app.book;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrilix.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayListAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    /**
     * Held by reference and read on every getCount and getView call.
     */
    private JSONArray orders;
    private Handler mHandler;

    private Context context;

    public PayListAdapter(JSONArray orders, Handler handler, Context context) {
        super();
        this.orders = orders;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mHandler = handler;

    }

    /**
     * Keeps a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        TextView pkgName;
        TextView bookName;
        TextView time;
        TextView status;
        TextView amount;
        TextView sum;
        RelativeLayout option;
        Button cancelButton;
        Button payButton;
    }

    /**
     * true marks the row paid and hides the cancel and pay options. false marks it pending and
     * shows them again, which matters when a row that showed a paid order is reused.
     */
    private void updateStatus(PayListAdapter.ViewHolder holder, boolean success) {
        if (success) {
            holder.status.setText("已支付");
            holder.option.setVisibility(View.GONE);
        } else {
            holder.status.setText("待支付");
            holder.option.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return orders.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position outside the array, because the JSONException is swallowed.
        Object obj = null;
        try {
            obj = this.orders.get(position);
        }  catch (JSONException e) { }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayListAdapter.ViewHolder holder = null;
        // A new row is inflated only when no recycled view is offered; otherwise the cached holder
        // is reused.
        if (convertView == null) {
            holder = new PayListAdapter.ViewHolder();
            convertView = mInflater.inflate(R.layout.v22_pay_list_item, null);
            holder.pkgName = (TextView) convertView.findViewById(R.id.pay_list_pkg_name_id);
            holder.bookName = (TextView) convertView.findViewById(R.id.pay_list_book_name_id);
            holder.time = (TextView) convertView.findViewById(R.id.pay_list_time_id);
            holder.status = (TextView) convertView.findViewById(R.id.pay_list_pkg_status_id);
            holder.amount = (TextView) convertView.findViewById(R.id.pay_list_pkg_amount_id);
            holder.sum = (TextView) convertView.findViewById(R.id.pay_list_sum_id);
            holder.option = (RelativeLayout) convertView.findViewById(R.id.pay_list_option_id);
            holder.cancelButton = (Button) convertView.findViewById(R.id.cancel_order_btn_id);
            holder.payButton = (Button) convertView.findViewById(R.id.pay_now_btn_id);
            convertView.setTag(holder);
        } else {
            holder = (PayListAdapter.ViewHolder) convertView.getTag();
        }

        // Missing keys fall back to the opt defaults: 0 for numbers, empty text, and 未知 for the
        // package name.
        JSONObject activeOrderInfo = orders.optJSONObject(position);
        final int price = activeOrderInfo.optInt("price");
        final String packageName = activeOrderInfo.optString("package_name", "未知");
        final int pid = activeOrderInfo.optInt("pid");
        final String outTradeNo = activeOrderInfo.optString("out_trade_no");
        // time counts seconds and is held as a long, so the multiplication by 1000 below does not
        // overflow. 2,000,000,000 seconds times 1000 is 2e12, far past int's limit of about 2.1e9.
        long time = activeOrderInfo.optInt("time");

        holder.pkgName.setText(packageName);
        String bookName = activeOrderInfo.optString("book_name");
        holder.bookName.setText(bookName);
        String orderTime = BookParser.dateFormat.format(new Date(time * 1000));
        holder.time.setText(orderTime);
        holder.amount.setText(activeOrderInfo.optInt("res_num") + "");
        // The price goes to PriceFormatter as text and is shown after a yuan sign. The pay message
        // also carries the raw value, as fen.
        String sum = PriceFormatter.formatPrice(price + "");
        holder.sum.setText("¥" + sum);

        // Only status 1 counts as paid. A missing status defaults to -1 and, like any other value,
        // shows as pending.
        int active = activeOrderInfo.optInt("status", -1);
        updateStatus(holder,
                (active == 1));

        // Listeners are set on every getView call, so a recycled row's buttons act on this row's
        // order and not on the one it showed before.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                // asks the handler to cancel this order
                message.what = 110;
                Bundle bundle = new Bundle();
                bundle.putString("out_trade_no", outTradeNo);
                // pos is the row's index at the time it was bound.
                bundle.putInt("pos", position);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        });

        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                // asks the handler to pay for this order
                message.what = 703;
                Bundle bundle = new Bundle();
                bundle.putString("out_trade_no", outTradeNo);
                bundle.putString("pkg_name", packageName);
                bundle.putInt("pid", pid);
                // fen carries the order's raw price integer.
                bundle.putInt("fen", price);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        });

        return convertView;
    }
}
