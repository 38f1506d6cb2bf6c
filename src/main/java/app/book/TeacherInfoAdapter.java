/*
 * Shows a fixed list of InfoItem entries as rows, each with an icon, a title and a content line.
 * Row views are reused through a holder kept in each row's tag.
 */
package app.book;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrilix.R;

import java.util.List;

/**
 * Adapter over a fixed list of InfoItem rows. Icons come from drawable resource ids, so no image
 * loading is involved.
 */
public class TeacherInfoAdapter extends BaseAdapter {

	private Context mContext;
	private List<InfoItem> infoItems;

	public TeacherInfoAdapter(Context mContext, List<InfoItem> items) {
		this.mContext = mContext;
		// Stored as given; each getView call reads the current contents of this list.
		infoItems = items;
	}

	@Override
	public int getCount() {
		return infoItems.size();
	}

	@Override
	public Object getItem(int position) {
		return infoItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeacherHolder holder;
		// convertView comes from an earlier call of this method, so its tag holds the
		// TeacherHolder set below.
		if (convertView != null) {
			holder = (TeacherHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext,
					R.layout.teacherinfo_list_item, null);
			holder = new TeacherHolder();

			holder.iconView = (ImageView) convertView
					.findViewById(R.id.teacherinfo_list_item_image);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.teacherinfo_list_item_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.teacherinfo_list_item_content);

			convertView.setTag(holder);
		}
		// All three views are set on every bind, so a reused row needs no clearing first.
		InfoItem item = infoItems.get(position);
		holder.iconView.setImageResource(item.getImageResId());
		holder.titleView.setText(item.getTitle());
		holder.contentView.setText(item.getContent());
		return convertView;
	}

	/**
	 * Fields are written once when the row is inflated and read on each reuse.
	 */
	static class TeacherHolder {
		public ImageView iconView;
		public TextView titleView;
		public TextView contentView;
	}
}
