/*
 * Supplies the two pages of a book's pager, each built fresh on request: index 1 is the chapter
 * directory for bookId, and every other index is the description page.
 */
package app.book;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class BookPagerAdapter extends FragmentPagerAdapter {
	private int pageCount = 2;
	private String[] titles = { "简介", "目录" };
	private Context context;
	private String description;
	private int bookId;

	public BookPagerAdapter(FragmentManager fm, Context context,String description, int bookId) {
		super(fm);
		this.context = context;
		this.description = description;
		this.bookId = bookId;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Fragment getItem(int index) {
		if(index == 1)
		{
			return BookDirectoryFragment.newInstance(bookId);
		}
		else
		{
			return BookDetailFragment.newInstance(description);
		}
	}

	@Override
	public CharSequence getPageTitle(int index) {
		// Titles are looked up by the same index, so titles must keep at least pageCount entries.
		return titles[index];
	}
}
