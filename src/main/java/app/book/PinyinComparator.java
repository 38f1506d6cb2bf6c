package app.book;

import com.zalrilix.v2.view.SortModel;

import java.util.Comparator;

/**
 * Orders people by their pinyin, those under "#" last, so that each letter's rows are together.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        boolean other1 = "#".equals(o1.getSortLetters());
        boolean other2 = "#".equals(o2.getSortLetters());
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        return o1.getPinyin().compareTo(o2.getPinyin());
    }
}
