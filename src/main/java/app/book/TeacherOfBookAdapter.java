/*
 * Lists a book's teachers from maps holding "name", "school" and "image_url". Each row shows the
 * name and school, with a placeholder for empty text, and an avatar loaded through a cached
 * AsyncImageLoader. A separator line appears under every row but the last. A reused row is stamped
 * with its new position and its old picture is cleared. The load callback checks that stamp, so a
 * picture lands only in the row that asked for it.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrilix.R;

import java.util.List;
import java.util.Map;

public class TeacherOfBookAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Each map's values are cast to String when read, so "name", "school" and "image_url" must
	 * hold strings.
	 */
	private List<Map<String, Object>> items;
	AsyncImageLoader imageLoader;

	public TeacherOfBookAdapter(Context mContext, List<Map<String, Object>> items) {
		this.mContext = mContext;
		this.items = items;
		imageLoader = new AsyncImageLoader(this.mContext);
		imageLoader.setCacheEnabled(true);
		imageLoader.setCacheDir(this.mContext.getCacheDir()
				.getAbsolutePath());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TeacherOfBookHolder holder;
        if (convertView != null) {
            holder = (TeacherOfBookHolder) convertView.getTag();
            // A reused row drops the previous teacher's photo until this one's arrives.
            holder.avatarView.setImageDrawable(null);
        } else {
            convertView = View.inflate(mContext,
                    R.layout.teacher_of_book_list_item, null);
            holder = new TeacherOfBookHolder();

            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.teacher_of_book_item_teacherimage);
            holder.nameView = (TextView) convertView.findViewById(R.id.teacher_of_book_item_teachername);
            holder.schoolView = (TextView) convertView.findViewById(R.id.teacher_of_book_item_teacherschool);
            holder.lineView = (View) convertView.findViewById(R.id.teacher_of_book_item_line);

            convertView.setTag(holder);
        }
        // Raw Map type, so values come back as Object and are cast per key.
        final Map teacher = items.get(position);
        holder.nameView.setText(emptyToDefault((String) teacher.get("name")));
        holder.schoolView.setText(emptyToDefault((String) teacher.get("school")));
        final String url = (String) teacher.get("image_url");
        final TeacherOfBookHolder finalHolder = holder;
        // Written before the load starts, so the callback's check compares against this bind's
        // position.
        holder.position = position;
        imageLoader.loadImage(url, true, new AsyncImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap image, String url) {
                // A late load for a row since reused for another teacher is dropped.
                if (finalHolder.position != position) {
                    return;
                }
                if (image != null) {
                    Log.v("AsyncImageLoader", (String) teacher.get("name"));
                    finalHolder.avatarView.setImageBitmap(image);
                } else {
                    Log.v("AsyncImageLoader", "下载失败");
                    finalHolder.avatarView.setImageResource(R.drawable.default_teacher);
                }
            }
        });

        // Worked example: with 3 teachers, row 2 hides the line and rows 0 and 1 show it. The
        // VISIBLE branch matters for a recycled former last row.
        if (position == getCount() - 1) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Only the exact empty string is replaced with "暂无"; whitespace passes through unchanged.
     */
    String emptyToDefault(String text) {
		if (text.equals("")) {
			return "暂无";
		} else {
			return text;
		}
	}

	static class TeacherOfBookHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView schoolView;
        public View lineView;
        /**
         * The position this row was last bound to; the image callback reads it to discard late
         * results.
         */
        public int position;
	}
}
