/*
 * Renders a JSONArray of resource packages as list rows. Each row shows a name, creation time,
 * creator, an access icon, a type icon and, for paid packages, a price. Rows are recycled through
 * a view holder, and a reused row is blanked by clearViews before the new values are bound. Values
 * are read with opt lookups, so missing keys fall back to empty strings or zero instead of
 * throwing.
 */
package app.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrilix.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RespkgListAdapter extends BaseAdapter {
    /**
     * Read live and not copied, so getCount follows the array's current length.
     */
    private JSONArray dataArray;
    private LayoutInflater mInflater = null;
    private Context context;

    public RespkgListAdapter(JSONArray array, Context context) {
        this.dataArray = array;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Clears every view the holder tracks; getView then sets each one again for the new package.
     */
    void clearViews(RespkgHolder holder) {
        holder.nameView.setText(null);
        holder.timeView.setText(null);
        holder.creatorView.setText(null);
        holder.priceView.setText(null);
        holder.accessImage.setImageDrawable(null);
        holder.typeImage.setImageDrawable(null);
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the array throws JSONException from get, and the item comes back
        // null.
        Object object = null;
        try {
            object = dataArray.get(position);
        } catch (JSONException e) {
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RespkgHolder holder = null;
        if (convertView == null) {
            holder = new RespkgHolder();
            convertView = mInflater.inflate(R.layout.v22_book_respkg_list_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.book_respkg_id);
            holder.timeView = (TextView) convertView.findViewById(R.id.book_respkg_time_id);
            holder.creatorView = (TextView) convertView.findViewById(R.id.book_respkg_creator_id);
            holder.priceView = (TextView) convertView.findViewById(R.id.book_respkg_price_id);
            holder.typeImage = (ImageView) convertView.findViewById(R.id.book_respkg_type_image_id);
            holder.accessImage = (ImageView) convertView.findViewById(R.id.book_respkg_access_id);
            convertView.setTag(holder);
        } else {
            holder = (RespkgHolder) convertView.getTag();
            clearViews(holder);
        }

        JSONObject object = dataArray.optJSONObject(position);
        String name = object.optString("name");
        String time = BookParser.dateFormat.format(new Date(
                object.optInt("created_at", 0) * 1000l));
        String creator = object.optString("creator");
        int type = object.optInt("type", 0);
        // Only an authority of exactly 1 counts as reachable; a missing key reads as 0 and shows
        // access_no.
        boolean reachable = object.optInt("authority") == 1;
        holder.nameView.setText(name);
        holder.timeView.setText(time);
        holder.creatorView.setText(creator);

        if (reachable) {
            holder.accessImage.setImageResource(R.drawable.access_yes);
        } else {
            holder.accessImage.setImageResource(R.drawable.access_no);
        }

        // Type codes 0, 1 and 2 select the open, pay and legal icons, and any other value shows no
        // icon. Only type 1 shows a price; the other branches clear it.
        switch (type) {
        case 0:
            holder.typeImage.setImageResource(R.drawable.respkg_type_open);
            holder.priceView.setText(null);
            break;
        case 1:
            holder.typeImage.setImageResource(R.drawable.respkg_type_pay);
            // The integer price is turned into a string, formatted by PriceFormatter.formatPrice,
            // and prefixed with the yuan sign. A missing price formats from "0".
            String price = "" + object.optInt("price");
            price = "¥" + PriceFormatter.formatPrice(price);
            holder.priceView.setText(price);
            break;
        case 2:
            holder.typeImage.setImageResource(R.drawable.respkg_type_legal);
            holder.priceView.setText(null);
            break;
        default:
            holder.typeImage.setImageDrawable(null);
            holder.priceView.setText(null);
        }
        return convertView;
    }

    /**
     * Not static, so each holder keeps a reference to its adapter.
     */
    class RespkgHolder {
        TextView nameView;
        TextView timeView;
        TextView creatorView;
        TextView priceView;
        ImageView typeImage;
        ImageView accessImage;
    }

}
