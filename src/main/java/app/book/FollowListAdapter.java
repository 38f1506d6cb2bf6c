/*
 * Binds a list of SortModel entries to rows for followed people. Each row shows a name, a short
 * info line and a round avatar, and the first row of each letter group also shows a header with
 * the group's sort letters. The grouping is worked out at bind time: getSectionForPosition gives a
 * row's first sort character, and getPositionForSection scans for the first row with that
 * character. Headers therefore appear once per group only when the list is already ordered by sort
 * letters. Avatars load through one AsyncImageLoader per adapter, with caching in the app's cache
 * directory.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrilix.R;
import com.zalrilix.v2.view.CircleImageView;
import com.zalrilix.v2.view.SortModel;

import java.util.List;

public class FollowListAdapter extends BaseAdapter implements SectionIndexer{

	private Context mContext;

	/**
	 * Kept as given, not copied, so later changes the caller makes to this list are seen by the
	 * next getView call.
	 */
	private List<SortModel> models = null;

	AsyncImageLoader imageLoader;

	public FollowListAdapter(Context mContext, List<SortModel> models) {
		this.mContext = mContext;
		this.models = models;
		imageLoader = new AsyncImageLoader(mContext);
		imageLoader.setCacheEnabled(true);
		imageLoader.setCacheDir(mContext.getCacheDir()
				.getAbsolutePath());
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
		// A linear scan on every call, and the first match wins. That is what limits the header to
		// a group's first row.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = models.get(i).getSortLetters();
			// section is a char code, so a sort string starting with "a" or "A" matches section
			// 65; -1 below means no row starts with that character.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The raw first character, not upper-cased, widened to its int code.
		return models.get(position).getSortLetters().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SortModel model=models.get(position);
		FollowHolder holder;
		if(convertView==null){
			holder=new FollowHolder();
			convertView= LayoutInflater.from(mContext).inflate(R.layout.v2_follow_item,null);
			// 定义布局
			holder.dividerView=convertView.findViewById(R.id.v2_follow_item_view);
			// 定义显示数据姓名的TextView
			holder.nameView=(TextView)convertView.findViewById(R.id.followlist_item_name);
			// 定义显示数据分组类型的TextView
            holder.catalogView = (TextView) convertView.findViewById(R.id.followlist_item_catlog);
            // 定义显示头像的ImageView
			holder.avatarView=(CircleImageView)convertView.findViewById(R.id.followlist_item_image);
			// 定义显示简介的TextView
			holder.contentView=(TextView)convertView.findViewById(R.id.followlist_item_content);
			convertView.setTag(holder);
		} else {
			holder = (FollowHolder) convertView.getTag();
		}

		// Worked example: sort letters A, A, B give sections 65, 65, 66. Positions 0 and 2 are the
		// first matches, so they show a header; position 1 shows the divider instead.
		int section = getSectionForPosition(position);

		// 判断在每行分组数据的第一行, 需要显示分组
		if (position == getPositionForSection(section)) {
			// 显示每行分组数据并显示分组部分
			holder.catalogView.setVisibility(View.VISIBLE);
			holder.catalogView.setText(model.getSortLetters());
			holder.dividerView.setVisibility(View.GONE);
		} else {
			// 不显示每行分组数据的分组部分
			holder.catalogView.setVisibility(View.GONE);
			holder.dividerView.setVisibility(View.VISIBLE);
		}
		// 姓名
		String name = this.models.get(position).getName();
		// 简介
		String info = this.models.get(position).getInfo();
		// 设置每行数据, 以及每行数据分组的摘要部分
		holder.nameView.setText(name);
		holder.contentView.setText(info);

		// 显示头像
		final String url = models.get(position).getImageUrl();
		Log.v("img:::::::",url);
		// The avatar view keeps the model it now shows, so a picture that arrives after the row was
		// reused for another model is dropped.
		holder.avatarView.setTag(model);
		// The string "暂无" marks a model without a picture. It gets the bundled default and no load
		// starts. The tag was set above this branch as well, so a late bitmap meant for the row's
		// previous model is still dropped here.
		if(url.equals("暂无")){
			holder.avatarView.setImageResource(R.drawable.moren);
		} else {
			final FollowHolder finalHolder = holder;
			imageLoader.loadImage(url, true, new AsyncImageLoader.ImageLoadCallback() {
				public void onImageLoaded(Bitmap image, String url) {
					if (finalHolder.avatarView.getTag() != model) {
						return;
					}
					if (image != null) {
						Log.v("AsyncImageLoader", models.get(position).getName());
						finalHolder.avatarView.setImageBitmap(image);
					} else {
						Log.v("AsyncImageLoader", "下载失败");
						// A null bitmap from the loader falls back to the same default image used
						// for the "暂无" case.
						finalHolder.avatarView.setImageResource(R.drawable.moren);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Stored on each row through setTag, so a recycled row skips the findViewById lookups.
	 */
	static final class FollowHolder{
		//联系人头像
		CircleImageView avatarView;
        TextView catalogView;
        TextView nameView;
		TextView contentView;
		View dividerView;
	}
}
