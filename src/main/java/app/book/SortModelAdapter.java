/*
 * Binds SortModel entries to selectable rows with an avatar, name, info line, check box and a
 * letter header on the first row of each sort-letter group. Selection lives in the models. Each
 * bind installs a check listener that writes the box state back to the row's SortModel, then sets
 * the box from that model, so the list is the source of what is chosen. Headers come from
 * getSectionForPosition and getPositionForSection, which expect the list ordered by sort letters.
 * Avatars load through a cached AsyncImageLoader, and the view tag drops late results.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrilix.R;
import com.zalrilix.v2.view.CircleImageView;
import com.zalrilix.v2.view.SortModel;

import java.util.List;

public class SortModelAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;

	private List<SortModel> models = null;

	AsyncImageLoader imageLoader;

	public SortModelAdapter(Context mContext, List<SortModel> models) {
		this.mContext = mContext;
		this.models = models;
		imageLoader = new AsyncImageLoader(mContext);
		imageLoader.setCacheEnabled(true);
		imageLoader.setCacheDir(mContext.getCacheDir()
				.getAbsolutePath());
	}

	/**
	 * Captures position, not the model, so a click writes to whichever model sits at that position
	 * when the box changes.
	 */
	private void bindCheckListener(final SortModelHolder holder, final int position) {

		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					models.get(position).setSelected(true);
				} else {
					models.get(position).setSelected(false);
				}
			}
		});

	}

	@Override
	public int getCount() {
		return this.models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first row whose upper-cased first sort character equals section, or -1 when
		// none does.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = models.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The raw first character as its int code; for example, "B" gives 66.
		return models.get(position).getSortLetters().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SortModel model = models.get(position);
		SortModelHolder holder;
		if (convertView == null) {
			holder = new SortModelHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v2_select_item_layout, null);
			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.selected_list_item_image);
			holder.dividerView = convertView.findViewById(R.id.v2_selected_item_layout_view);
            holder.nameView = (TextView) convertView.findViewById(R.id.selected_list_item_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.selected_list_item_content);
            holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            // 多选框
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checked_id);
			convertView.setTag(holder);
		} else {
			holder = (SortModelHolder) convertView.getTag();
		}
		final SortModelHolder finalHolder = holder;
		final String url = models.get(position).getImageUrl();
		// The avatar view keeps the model it now shows, so a picture that arrives after the row was
		// reused for another model is dropped.
		holder.avatarView.setTag(model);
		// No URL gets special handling here, and a null bitmap from the loader shows
		// default_teacher.
		imageLoader.loadImage(url, true, new AsyncImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(Bitmap image, String url) {
				if (finalHolder.avatarView.getTag() != model) {
					return;
				}
				if (image != null) {
					finalHolder.avatarView.setImageBitmap(image);
				} else {
					finalHolder.avatarView.setImageResource(R.drawable.default_teacher);
				}
			}
		});

		// Worked example: sort letters A, B, B give sections 65, 66, 66. Rows 0 and 1 are first
		// matches and show a header; row 2 shows the divider.
		int section = getSectionForPosition(position);

		if (position == getPositionForSection(section)) {
			holder.catalogView.setVisibility(View.VISIBLE);
			holder.catalogView.setText(model.getSortLetters());
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.catalogView.setVisibility(View.GONE);
			holder.dividerView.setVisibility(View.VISIBLE);
		}

		// This must come before setChecked. A recycled row still carries the listener bound for
		// its old position, and setChecked would fire it, overwriting the old row's selection with
		// this row's state. Binding first makes the callback write this model's own value back
		// unchanged.
		bindCheckListener(holder, position);

		if(models.get(position).isSelected()){
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// Set on every bind, so a recycled row never keeps the previous model's text.
		holder.nameView.setText(this.models.get(position).getName());
		holder.contentView.setText(this.models.get(position).getInfo());

		return convertView;

	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static final class SortModelHolder {
        TextView catalogView;
        CheckBox checkBox;
        TextView nameView;
        TextView contentView;
        CircleImageView avatarView;
        View dividerView;
	}

}
