/*
 * Shows one book from the BookManager list, chosen by the "book_id" string extra. onCreate looks
 * the book up first, which also records its list position in bookIndex; only when it is found are
 * the views, title bar and BookImageLoader started, otherwise a toast is shown and the screen
 * finishes. The loader reads the book again by that position, uses its cached bitmap or loads one
 * in the background, then stops the spinning refresh icon and makes the cover clickable to open an
 * enlarged dialog of it.
 */
package com.zalrilix.v2;

import app.book.BitmapLoader;
import app.book.BookInfo;
import app.book.BookManager;
import app.book.BookPagerAdapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

/**
 * 图书详情页
 */
public class BookDetailActivity extends BaseActivity {
	private int bookId;
	private int bookIndex;
	private BookInfo book;
	private Dialog bookDialog;
	private ViewGroup titleBar;
	private ImageView bookImage;
	private ImageView refreshIcon;

	private TextView nameView;
	private TextView authorView;
	private TextView isbnView;
	private TextView dateView;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private BookPagerAdapter pagerAdapter;

	/**
	 * 根据页面传递过来的参数查找图书信息
	 */
	private BookInfo findBookFromIntent() {
		String idText = getIntent().getStringExtra("book_id"); // 获得图书ID
		// Integer.parseInt throws on a missing or non-numeric extra, so the -1 check below only
		// catches the literal text "-1".
		bookId = Integer.parseInt(idText);
		if (bookId != -1) {
			return findBook(bookId);
		}
		return null;
	}

	/**
	 * Linear search by id that also stores the match's position in bookIndex, which
	 * BookImageLoader reads; with duplicate ids the first wins, and when none matches null is
	 * returned and bookIndex keeps its old value.
	 */
	public BookInfo findBook(int bookId) {
		BookInfo book = null;
		for (int i = 0; i < BookManager.INSTANCE.getBookInfos().size(); i++) {
			book = BookManager.INSTANCE.getBookInfos().get(i);
			if (book.getBookId() == bookId) {
				bookIndex = i;
				return book;
			}
		}
		return null;
	}

	/**
	 * Reads fields of book directly, so it must run only after a successful lookup, as onCreate
	 * does.
	 */
	void initViews() {
		titleBar = (LinearLayout) findViewById(R.id.detail_title);
		bookImage = (ImageView) findViewById(R.id.book_img_id);

		// 设置后台刷新动画
		refreshIcon = (ImageView) findViewById(R.id.refresh_id);
		refreshIcon.setImageResource(R.drawable.refresh);
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		refreshIcon.startAnimation(operatingAnim);

		// 图书基本信息
		nameView = (TextView) findViewById(R.id.book_name_id);
		authorView = (TextView) findViewById(R.id.book_author_id);
		isbnView = (TextView) findViewById(R.id.book_isbn_id);
		dateView = (TextView) findViewById(R.id.book_date_id);

		nameView.setText("《" + book.getName() + "》");
		authorView.setText(book.getAuthor());
		isbnView.setText(book.getIsbn());
		dateView.setText(book.getPublish());

		// tab //
		pagerAdapter = new BookPagerAdapter(getSupportFragmentManager(), this,
				book.getDescription(), book.getBookId());

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setupWithViewPager(viewPager);
		// The cast assumes the TabLayout's first child is the LinearLayout holding the tabs; the
		// dividers are drawn between those tabs.
		LinearLayout layout = (LinearLayout) tabLayout.getChildAt(0);
		layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		layout.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.book_detail_shape));
	}

	public void onClickBookDialog(View view) {
		// bookDialog is assigned only in showBookDialog, so this must run after that dialog has
		// been created.
		bookDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_book_deatil_layout);

		// The lookup must come first because initViews and BookImageLoader both depend on book and
		// bookIndex.
		book = findBookFromIntent();
		if (book != null) {
			initViews();
			setTitleBar(titleBar, "图书详情", false);
			new BookImageLoader().execute();
		} else {
			Toast.makeText(this, "获取图书信息失败，请重试！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 弹出图书大图
	 */
	public void showBookDialog(View view) {
		// The view must be an ImageView; the dialog reuses its current drawable rather than
		// loading the image again.
		Drawable drawable = ((ImageView) view).getDrawable();
		View layout = LayoutInflater.from(this).inflate(R.layout.book_dialog, null);
		LinearLayout bookLayout = (LinearLayout) layout.findViewById(R.id.book_dialog);

		ImageView bookImg = (ImageView) layout.findViewById(R.id.book_img);
		bookImg.setImageDrawable(drawable);

		// Each call builds a new dialog and replaces the field, so onClickBookDialog closes the
		// latest one.
		bookDialog = new Dialog(this, R.style.book_dialog);
		bookDialog.setCancelable(true);
		bookDialog.setContentView(bookLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		bookDialog.show();
	}


	/**
	 * 加载图书图片
	 */
	class BookImageLoader extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * This initializer runs when the task is constructed on the UI thread, using the bookIndex
		 * set by findBook.
		 */
		BookInfo book = BookManager.INSTANCE.getBookInfos().get(bookIndex);

		protected Bitmap loadImage(Void... params) {
			Bitmap bitmap = null;
			// Without a cached bitmap the image is loaded from the book's image value; this method
			// does not store the result back on the book.
			if (book.getBitmap() == null) {
				book = BookManager.INSTANCE.getBookInfos().get(bookIndex);
				bitmap = BitmapLoader.load(book.getImage());
			} else {
				bitmap = book.getBitmap();
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadImage(params);
		}

		/**
		 * The cover becomes clickable only here, so the enlarge dialog never opens before the
		 * loaded bitmap is set.
		 */
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// 隐藏加载状态
			refreshIcon.clearAnimation();
			refreshIcon.setVisibility(View.INVISIBLE);
			// 设置书的封面大图
			bookImage.setImageBitmap(result);
			bookImage.setClickable(true);
			bookImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showBookDialog(bookImage);
				}
			});
		}
	}

}
