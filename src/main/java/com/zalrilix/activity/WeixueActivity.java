/*
 * Shows a bookshelf list fetched from a books endpoint with the access token held by BookManager,
 * and sends taps on its rows to reading, detail, teacher and resource screens. Each resume or pull
 * starts a LoadBooksTask, which parses the reply into BookManager's shared bookshelf in the
 * background and then, on the UI thread, shows an error or empty image, opens the exit dialog, or
 * builds a fresh BookListAdapter over a copy of that list. The adapter fills recycled rows and
 * takes covers from BookManager's cache or a download thread. Click, long-click and badge handlers
 * index back into the shared bookshelf, so its order must match the adapter's rows.
 */
package com.zalrilix.activity;

import app.book.BookManager;
import app.book.BookParser;
import app.book.HttpGetClient;
import app.book.ActivityStackManager;
import app.ImageDownloadTask;
import app.ImageLoader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalrilix.R;
import com.zalrilix.v2.BookDetailActivity;
import com.zalrilix.v2.TeacherListActivity;
import com.zalrilix.v22.BookRespkgListActivity;
import com.zalrilix.v22.NewResListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WeixueActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private BookListAdapter adapter = null;
    /**
     * Written by getView with the last row it rendered, which is not necessarily the row the user
     * touched.
     */
    public int currentPosition;
    public boolean loading = false;
    
    /**
     * The order of these labels fixes the which values 0 to 3 handled in showBookMenu, so
     * reordering them changes which screen each entry opens.
     */
    String[] dialogItems = new String[] {"图书详情", "本书教师", "资源包", "新资源"};
    /**
     * Five entries, matched index by index with textColors; getView picks one by position % 5, so
     * the length must stay five.
     */
    int[] backgroundResIds = new int[5];
    int[] textColors = new int[5];
    int colorIndex = 0;
    public ViewGroup titleBar;
    ImageView backImage;
    
    /**
     * Builds the long-press menu; position counts the pull-to-refresh header row, so position - 1
     * is the bookshelf index. The book id is read once here, while the book name for the
     * resource-package screen is read when the entry is picked.
     */
    private void showBookMenu(final int position) {
    	final String bookId = (String)BookManager.INSTANCE.getBookshelf().get(position - 1).get("book_id");
    	new AlertDialog.Builder(WeixueActivity.this)
	    	.setItems(dialogItems,
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					switch (which) {
	    						case 0:
	    							Intent intent = new Intent(WeixueActivity.this, BookDetailActivity.class);
				    				intent.putExtra("book_id", bookId);
				    				// Request code 2 lets a result from the detail screen be told
				    				// apart from other results.
				    				startActivityForResult(intent, 2);
	    							break;
	    						case 1:
	    							Intent tchIntent = new Intent(WeixueActivity.this, TeacherListActivity.class);
		    						tchIntent.putExtra("book_id", bookId);
		    						WeixueActivity.this.startActivity(tchIntent);
	    							break;
	    						case 2:
	    							Intent respkgIntent = new Intent(WeixueActivity.this, BookRespkgListActivity.class);
	    							String bookName = (String)BookManager.INSTANCE.getBookshelf().get(position - 1).get("name");
	    							respkgIntent.putExtra("book_id", bookId);
	    							respkgIntent.putExtra("book_name", bookName);
	    							WeixueActivity.this.startActivity(respkgIntent);
	    							break;
	    						case 3:
	    							// Passes the already shifted bookshelf index, unlike the badge
	    							// click in getView, which passes an adapter position that has
	    							// no header row to remove.
	    							openNewResList(position - 1);
	    							break;
	    					}
	    				}
	    			})
	    	.show();
    }
    
    /**
     * Expects a bookshelf index, not a list position; an index outside the shelf throws from get.
     */
    void openNewResList(int position) {
    	String bookId = (String)BookManager.INSTANCE.getBookshelf().get(position).get("book_id");
		String bookName = (String)BookManager.INSTANCE.getBookshelf().get(position).get("name");
		Intent intent = new Intent(this, NewResListActivity.class);
		intent.putExtra("book_id", bookId);
		intent.putExtra("book_name", bookName);
		startActivity(intent);
    }
    
	@Override
	public void onBackPressed() {
		// refreshState comes from the base class; when it is 0, the press only starts a two-second
		// TimeoutTimer, counts the press and shows the press-again hint. A press while it is
		// nonzero calls finishAll on the activity stack manager.
		if (refreshState == 0) {
			new TimeoutTimer(2000L, 2000L).start();
			refreshState++;
			Toast.makeText(this, "再次点击返回键退出！", Toast.LENGTH_SHORT).show();
		} else {
			ActivityStackManager.getInstance().finishAll();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixue_list);
		backgroundResIds[0] = R.drawable.text__background_with_solid_fb6e52;
		backgroundResIds[1] = R.drawable.text__background_with_solid_a1d568;
		backgroundResIds[2] = R.drawable.text__background_with_solid_4ec1e9;
		backgroundResIds[3] = R.drawable.text__background_with_solid_ed87bf;
		backgroundResIds[4] = R.drawable.text__background_with_solid_ffcf54;

		textColors[0] = Color.parseColor("#fb6e52");
		textColors[1] = Color.parseColor("#a1d568");
		textColors[2] = Color.parseColor("#4ec1e9");
		textColors[3] = Color.parseColor("#ed87bf");
		textColors[4] = Color.parseColor("#ffcf54");
		titleBar = (LinearLayout)findViewById(R.id.weixue_title);
		setTitleBar(titleBar, "书伴", true);
		backImage = (ImageView)findViewById(R.id.weixue_back);
		listView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		// Only pulling down from the top is enabled, yet both refresh callbacks start the same
		// load, so either one reloads the whole shelf.
		listView.setMode(Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	new LoadBooksTask().execute(new Void[0]);
            }
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadBooksTask().execute(new Void[0]);
			}
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means changes made on the screens opened from this list show
		// up when the user comes back.
		new LoadBooksTask().execute(new Void[0]);
	}
	
	/**
	 * Raw AsyncTask: doInBackground receives the exact array given to execute, so callers must
	 * pass a Void[] (as new Void[0] does); a plain execute() would pass an Object[] and the cast
	 * in doInBackground would throw ClassCastException.
	 */
	class LoadBooksTask extends AsyncTask {
		/**
		 * Starts at -1, so a reply whose code is neither 10000 nor 10004 returns -1 without any
		 * assignment.
		 */
		int status = -1;
		
		private LoadBooksTask() {}
		
		protected Integer loadBooks(Void... params) {
			HttpGetClient client = new HttpGetClient();
			try {
				String result = client.get("https://api.booklist.example/v2/books", BookManager.INSTANCE.getAccessToken());
	    		JSONObject json = new JSONObject(result);
	            // Code 10000 means success; an empty shelf then gives -2. Code 10004 gives -3, and
	            // any other code or an exception gives -1.
	            if (json.getInt("code") == 10000) {
	            	System.out.println(json.toString());
	            	// Parsing replaces the shared bookshelf that the adapter copy and the click
	            	// handlers rely on; the empty check below reads the result.
	            	BookParser.INSTANCE.parseBookshelf(json);
	            	Log.e("tokent", json+"");
	            	if (BookManager.INSTANCE.getBookshelf().size() == 0) {
	            		status = -2;
	            	} else {
	            		status = 0;
	            	}
	            } else if (json.getInt("code") == 10004) {
	            	status = -3;
	            }
	    	} catch (Exception e) {
	    		loading = false;
	    		status = -1;
	    		e.printStackTrace();
	    	}
			return status;
		}
		
		/**
		 * Runs on the UI thread with the code from loadBooks; -1 shows the network image, -2 the
		 * empty-shelf image, and both hide the list.
		 */
		protected void showResult(Integer status1) {
			WeixueActivity.this.loading = false;
			switch(status1) {
	    		case -1:
	    			backImage.setVisibility(View.VISIBLE);
					backImage.setImageResource(R.drawable.network_bad);
					listView.setVisibility(View.GONE);
	    			break;
	    		case -2:
	    			backImage.setVisibility(View.VISIBLE);
					backImage.setImageResource(R.drawable.weixue_back);
					listView.setVisibility(View.GONE);
	    			break;
	    		case -3:
	    			exitAppDialog(WeixueActivity.this);
	    			break;
	    		case 0:
	    			backImage.setVisibility(View.GONE);
	    			listView.setVisibility(View.VISIBLE);
	    			ListView actualListView = listView.getRefreshableView();
	    	        registerForContextMenu(actualListView);
	    	        // A new adapter is built on each successful load, so rows show only what was
	    	        // on the shelf at that moment.
	    	        adapter = new BookListAdapter(BookManager.INSTANCE.getBookshelf(), WeixueActivity.this);
	    	        actualListView.setAdapter(adapter);
	    	        actualListView.setOnItemClickListener(new ItemClickListener());
	    	        actualListView.setOnItemLongClickListener(new ItemLongClickListener());
	    	        break;
	    		default:
	    			break;
	    	}
			// Called after every status, including unknown ones, so the pull spinner never stays
			// visible.
			listView.onRefreshComplete();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadBooks((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Integer)result);
		}
	}
	
	public class BookListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater = null;
		/**
		 * Holds a separate list with the same map entries as the shelf passed in, so later parses
		 * of the shelf change no rows until a new adapter is set.
		 */
		private List<Map<String, Object>> items = new ArrayList();
		
		private BookListAdapter(List<Map<String, Object>> books, Context context) {
			items = new ArrayList<Map<String, Object>>();
			items.addAll(books);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, and getItemId does the same; the click listener relies
			// on that id being a bookshelf index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Restores the hidden, number-free state so a recycled row does not carry the previous
		 * book's badge.
		 */
		void resetNewResBadge(TextView newResView) {
			newResView.setVisibility(View.GONE);
			newResView.setBackgroundResource(R.drawable.new_res_no_num);
			newResView.setText("");
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// toString and Boolean.valueOf make only a text equal to "true", in any case, count as
			// true.
			boolean isOfficial = Boolean.valueOf(items.get(position).get("is_legal").toString());
			boolean hasNewRes = Boolean.valueOf(items.get(position).get("is_point").toString());
			// Casting to Integer and unboxing throws NullPointerException if a row lacks new_count
			// or status.
			int newResCount = (Integer)items.get(position).get("new_count");
			final int status = (Integer)items.get(position).get("status");
			currentPosition = position;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_weixue_list_item, null);
				holder.bookNameView = (TextView)convertView.findViewById(R.id.bookname);
				holder.lastVisitLabel = (TextView)convertView.findViewById(R.id.last_page_id);
				holder.pageNumView = (TextView)convertView.findViewById(R.id.page);
				holder.lastTimeView = (TextView)convertView.findViewById(R.id.lasttime);
				holder.statusIcon = (ImageView)convertView.findViewById(R.id.istrue);
				holder.coverImage=(ImageView)convertView.findViewById(R.id.book_img);
				holder.versionView=(TextView)convertView.findViewById(R.id.book_version);
				holder.newResView=(TextView)convertView.findViewById(R.id.new_res_num_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Clears the recycled row's old cover so it is not shown while this book's cover
				// is fetched.
				holder.coverImage.setImageBitmap(null);
			}
			
			// The book id is stored as text; a non-numeric value throws NumberFormatException
			// here.
			final int bookId = Integer.parseInt((String)items.get(position).get("book_id"));
			// Tags the row with its current book so a late cover download can tell whether the row
			// has since been reused.
			holder.bookId = bookId;
			holder.bookNameView.setText((String)items.get(position).get("name"));
			// An empty last_page marks an unread book and hides the page number.
			if (items.get(position).get("last_page").equals("")) {
				holder.lastVisitLabel.setText("尚未阅读");
				holder.pageNumView.setVisibility(View.GONE);
			} else {
				holder.lastVisitLabel.setText("上次访问");
				holder.pageNumView.setVisibility(View.VISIBLE);
				holder.pageNumView.setText((String)items.get(position).get("last_page"));
			}
			
			if (hasNewRes) {
				holder.newResView.setVisibility(View.VISIBLE);
				// Counts above 99 show the plain badge with no number: 120 gives an empty badge,
				// while 7 gives "7".
				if (newResCount > 99) {
					holder.newResView.setBackgroundResource(R.drawable.new_res_no_num);
					holder.newResView.setText("");
				} else {
					holder.newResView.setBackgroundResource(R.drawable.new_res);
					holder.newResView.setText(newResCount + "");
				}
				final ViewHolder badgeHolder = holder;
				holder.newResView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resetNewResBadge(badgeHolder.newResView);
						// position here is an adapter index, which openNewResList uses directly as
						// a shelf index.
						openNewResList(position);
					}
				});
			} else {
				resetNewResBadge(holder.newResView);
			}

			String lastReadTime = BookParser.formatRelativeTime(
					(Long)items.get(position).get("last_read"));
			holder.lastTimeView.setText(lastReadTime);
			
			final ViewHolder imageHolder = holder;
			ImageLoader.ImageCallback callback = new ImageLoader.ImageCallback() {
				@Override
				public void onImageLoaded(List<Map<String, Object>> result) {
					// Only the first entry of the result list is used, and a null bitmap is
					// ignored.
					Bitmap cover = (Bitmap)((Map)result.get(0)).get("bitmap");
					// A row reused for another book meanwhile keeps that book's cover.
					if (cover != null && imageHolder.bookId == bookId) {
						imageHolder.coverImage.setImageBitmap(cover);
					}
				}
			};
			// A cached bitmap is shown at once; otherwise each getView call without one starts its
			// own download thread.
			Bitmap heldCover = BookManager.INSTANCE.findBitmap(bookId);
			if (heldCover == null) {
				ImageDownloadTask task = new ImageDownloadTask(
						"https://api.booklist.example/v2/books/" + bookId, callback);
				new Thread(task).start();
			} else {
				holder.coverImage.setImageBitmap(heldCover);
			}
			
			// Publish date may be empty or shorter than a year
			String publish = (String)items.get(position).get("publish");
			// A value of seven characters yields its first four; one of three characters is used
			// whole, and an empty one leads to the no-publish-info text below.
			String year = publish.length() >= 4 ? publish.substring(0, 4) : publish;
			// Colours cycle by position: position 7 gives 7 % 5 = 2, the third background and text
			// colour.
			colorIndex = (int)(getItemId(position) % 5);
			holder.versionView.setBackgroundResource(backgroundResIds[colorIndex]);
			holder.versionView.setTextColor(textColors[colorIndex]);
			colorIndex++;
			if (year.equals("")) {
				holder.versionView.setText("暂无出版信息");
			} else {
				holder.versionView.setText(year+"版");
			}
			
			// Status 1 always shows the official icon; 10 and 2 show the legal icon only when
			// is_legal is true; any other status hides it. Each branch sets visibility, so
			// recycled rows keep nothing from before.
			if (status == 1) {
				holder.statusIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.official));
				holder.statusIcon.setVisibility(View.VISIBLE);
			} else if (status == 10 || status == 2) {
				holder.statusIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.legal));
				if (isOfficial) {
					holder.statusIcon.setVisibility(View.VISIBLE);
				} else {
					holder.statusIcon.setVisibility(View.GONE);
				}
			} else {
				holder.statusIcon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Cached child views of one row, stored as the row's tag; bookId is the book the row shows
		 * now.
		 */
		public class ViewHolder {
			TextView bookNameView;
			TextView lastVisitLabel;
			TextView pageNumView;
			TextView lastTimeView;
			ImageView statusIcon;
			ImageView coverImage;
			TextView versionView;
			TextView newResView;
			int bookId;
		}
	}
	
	@SuppressLint("UseValueOf")
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header row of the pull-to-refresh list reports a negative id, so only real book
			// rows pass.
			if (id >= 0) {
				int pageId = (Integer)BookManager.INSTANCE.getBookshelf()
						.get((int)id).get("page_id");
				// page_id -1 shows a prompt to scan a page number, -2 says the book has no
				// resources yet, and any other value opens that page.
				if (pageId == -1) {
					Toast.makeText(WeixueActivity.this,
							"请扫页码。。。", Toast.LENGTH_SHORT).show();
				} else if (pageId == -2) {
					Toast.makeText(WeixueActivity.this,
							"对不起，本书暂无资源，给您造成的不便，请您谅解。",
							Toast.LENGTH_SHORT).show();
				} else {
					// The tapped row's tag is the holder set in getView, so its badge can be
					// hidden before leaving.
					BookListAdapter.ViewHolder holder = (BookListAdapter.ViewHolder)view.getTag();
					holder.newResView.setVisibility(View.GONE);
					Intent intent = new Intent();  
					intent.putExtra("page_id", pageId);
					// Opens the page screen through this implicit action rather than a named
					// class; the transition animations are handed to BookManager just before
					// starting it.
					intent.setAction("com.zalrilix.utils.action.pageid");
					BookManager.setPendingTransition(R.anim.right_in_anim, R.anim.left_out_anim);
					startActivity(intent);
				}
			}
		}
	}
	
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning true marks the long press as handled, so the list does not go on to open
			// the context menu registered in showResult.
			showBookMenu(position);
			return true;
		}
	}
}
