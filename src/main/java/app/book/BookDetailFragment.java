/*
 * Fragment that shows one piece of book detail text in a single text view. The text travels
 * through the fragment's arguments bundle: newInstance stores it, onCreate reads it back and
 * onCreateView puts it on screen.
 */
package app.book;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrilix.R;

public class BookDetailFragment extends Fragment {
    private String bookDetail;

    public static BookDetailFragment newInstance(String bookDetail) {
        Bundle args = new Bundle();
        args.putString("book_detail", bookDetail);
        BookDetailFragment fragment = new BookDetailFragment();
        // The framework keeps the arguments and hands them back when it re-creates the fragment,
        // so the text survives that.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for a fragment not made by newInstance, and this line then throws.
        bookDetail = getArguments().getString("book_detail");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);

        TextView detailView = (TextView)view.findViewById(R.id.book_detail_id);
        detailView.setText(bookDetail);

        return view;
    }
}
