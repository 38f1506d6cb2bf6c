/*
 * Shows a book's chapters and opens the page of a tapped chapter. newInstance puts the book id in
 * the arguments, and onCreate reads it and starts a DirectoryTask. DirectoryCallback receives the
 * JSON on the UI thread, builds a DirectoryAdapter over the parsed chapters, and installs it with
 * a click listener on the ListView that onCreateView set up. A click starts a PageIdTask for that
 * chapter, and PageIdCallback launches an intent carrying the returned page id. A failure in
 * either callback ends in a short toast.
 */
package app.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a book's chapter list. The list is requested once per fragment instance in onCreate and
 * filled in when the result arrives; a view made again later gets the same list.
 */
public class BookDirectoryFragment extends Fragment {

	/**
	 * Created only on a code 10000 directory result; onCreateView reattaches it when the view is
	 * rebuilt.
	 */
	private DirectoryAdapter adapter;
	private List directoryItems = new ArrayList();
	private ListView directoryList;
	/**
	 * Saved by onCreateView for the adapter's getView, which inflates rows with it rather than
	 * with its own context.
	 */
	private LayoutInflater inflater;

	private int bookId;
	
	/**
	 * Keeping the id in the arguments Bundle lets a fragment that the system re-creates read the
	 * same book id in onCreate under the "book_id" key.
	 */
	public static BookDirectoryFragment newInstance(int bookId)
	{
		Bundle args = new Bundle();
		args.putInt("book_id", bookId);
		BookDirectoryFragment bookDirectoryFragment = new BookDirectoryFragment();
		bookDirectoryFragment.setArguments(args);
		return bookDirectoryFragment;
	}
	
	class DirectoryAdapter extends BaseAdapter {
		
	    Context context;
	    ArrayList<BookChapter> items;
	    DirectoryAdapter(Context context,ArrayList<BookChapter> list)
	    {
	        this.context = context;
	        this.items = list;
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
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder viewHolder;

	        // Rows are recycled: a null convertView gets a fresh row whose two text views are
	        // cached in a ViewHolder tag, and a reused row just reads the tag, so findViewById
	        // runs once per row view.
	        BookChapter item = items.get(position);

	        if (convertView == null) {
	        	convertView= inflater.inflate(
	    				R.layout.book_directory_item, parent, false);
	            viewHolder = new ViewHolder();// 新建view，并将view存在ViewHolder中
	            viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.page_name_id);
	            viewHolder.numberView = (TextView) convertView
						.findViewById(R.id.page_num_id);
	            convertView.setTag(viewHolder);// 将存有view信息的ViewHolder存入convertView中
	        }else {// 直接把view拿出来
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        viewHolder.nameView.setText(item.getName());
			viewHolder.numberView.setText(item.getPageNo()+"");
	        return convertView;
	    }

	    // ViewHolder缓存条目中的文本控件
	    class ViewHolder {
	        TextView nameView;
	        TextView numberView;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.bookId = getArguments().getInt("book_id");
		DirectoryTask task = new DirectoryTask(
				new DirectoryCallback());
		// The id goes in as a one-element string array that fetchDirectory reads as params[0].
		task.execute(new String[] { String.valueOf(bookId) });
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View directoryView = inflater.inflate(
				R.layout.book_directory_list, container, false);
		ListView oldList = directoryList;
		directoryList = (ListView) directoryView
				.findViewById(R.id.directory_list_id);
		// A view made again for this instance (back from the back stack) gets the list already
		// fetched and its click listener, since the request ran only in onCreate.
		if (oldList != null) {
			directoryList.setAdapter(adapter);
			directoryList.setOnItemClickListener(oldList.getOnItemClickListener());
		}
		return directoryView;
	}

	// handle directory response
	public class DirectoryCallback {
		/**
		 * A failed request hands in null, so getInt throws and the catch shows the retry toast;
		 * codes other than the three checked here change nothing.
		 */
		void onDirectoryResult(JSONObject result) {
			try {
				int code = result.getInt("code");
				Log.e("code", code+"");
				if (code == 10000) {
					JSONObject data = result.getJSONObject("data");
					JSONArray dir = data.getJSONArray("dir");
					Log.e("Bookdata", "" + data);
					// This final list is captured by the click listener, so clicks index the same
					// chapters the adapter shows.
					final ArrayList<BookChapter> chapters = BookParser.INSTANCE.parseChapters(dir);
					adapter = new DirectoryAdapter(getActivity(),
							chapters);
					// Relies on onCreateView having set directoryList; were it still null, the
					// exception would land in the catch.
					directoryList.setAdapter(adapter);

					/*
					 * 点击某个目录，返回该章节的页码id
					 */
					directoryList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Adapter ids are positions, so a negative id cannot be a
									// chapter row and the click is ignored.
									if (id < 0) {
										return;
									}
									// The chapter's own id, not its row position, is what the page
									// lookup receives.
									int chapterId = chapters.get(position).getId();
									PageIdTask pageIdTask = new PageIdTask(new PageIdCallback());
									pageIdTask.execute(new String[] { String.valueOf(chapterId) });
								}
							});
				} else if (code == 10004) {
					Toast.makeText(getActivity(), "对不起,您的账号已在别处登录!",
							Toast.LENGTH_SHORT).show();
				}else if(code==14801)
				{
					Toast.makeText(getActivity(), "对不起,该书暂未上传目录!",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "操作失败，请重试。",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// handle page id response
	public class PageIdCallback {
		void onPageIdResult(JSONObject result) {
			try {
				int code = result.getInt("code");
				if (code == 10000) {
					JSONObject data = result.getJSONObject("data");
					int pageId = data.getInt("page_id");
					Intent intent = new Intent();
					intent.putExtra("page_id", pageId);
					intent.setAction("com.zalrilix.utils.action.pageid");
					// The intent names only an action, so the activity matching that action
					// receives page_id; if none matches, startActivity throws and the catch shows
					// the retry toast.
					BookDirectoryFragment.this.startActivity(intent);
				} else if (code == 10004) {
					Toast.makeText(getActivity(), "对不起,您的账号已在别处登录!",
							Toast.LENGTH_SHORT).show();
				}else if(code==15001){
					Toast.makeText(getActivity(), "对不起,该书目前暂无资源,敬请期待!",
							Toast.LENGTH_SHORT).show();			
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "操作失败，请重试。",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
