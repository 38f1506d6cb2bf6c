/*
 * Grid adapter for a month calendar: setDays supplies the CalendarDay cells, and getView inflates
 * one cell per position and writes its day number. When a zero-padded year-month-day string built
 * from the day matches an entry of signedDates, it drops a signed icon into the cell's frame.
 * Today's number is tinted, days outside the month are grayed, and no cell is enabled. The caller
 * must call setDays and then refresh the grid before any cell appears.
 */
package com.zalrilix.v23.adapter;

import app.book.CalendarDay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.zalrilix.R;

import java.util.List;

public class CalendarGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private Resources resources;
    //装载要显示的天数的list
    private List<CalendarDay> days;
    /**
     * Elements are compared by equals against year-MM-dd strings, so only String entries in that
     * form can match.
     */
    private List<?> signedDates;

    public CalendarGridViewAdapter(Context context, Resources resources, List<?> signedDates) {
        this.mContext = context;
        this.resources = resources;
        this.signedDates = signedDates;
    }

    /**
     * Returning false here for every position, and from areAllItemsEnabled, makes the cells
     * non-clickable and non-selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // This stays zero until setDays is given a list, so the grid shows no cells.
        return (days == null ? 0 : days.size());
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not read, so icons added below
        // never leak into another position's cell.
        LinearLayout item = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.calendar_item_layout, null);
        TextView dayText = (TextView) item.findViewById(R.id.calendar_item_tv_day);
        FrameLayout iconFrame = (FrameLayout) item.findViewById(R.id.calendat_item_fragment);

        if (days != null) {
            dayText.setText(days.get(position).dayOfMonth + "");
            CalendarDay calendarDay = days.get(position);

            // The same date key is rebuilt for each signed entry. The four branches only decide
            // which of month and day get a leading zero: month 3 and day 7 become 03 and 07, while
            // month 11 and day 25 stay as they are.
            for (int i = 0; i < signedDates.size(); i++) {
                StringBuilder stringBuilder = new StringBuilder();
                if ((calendarDay.month) >= 10) {
                    if (calendarDay.dayOfMonth < 10) {
                        stringBuilder.append(calendarDay.year + "-")
                                .append((calendarDay.month) + "-")
                                .append("0" + (calendarDay.dayOfMonth));
                    }else{
                        stringBuilder.append(calendarDay.year + "-")
                                .append((calendarDay.month) + "-")
                                .append((calendarDay.dayOfMonth));
                    }
                } else {
                    if (calendarDay.dayOfMonth < 10) {
                        stringBuilder.append(calendarDay.year + "-")
                                .append("0" + (calendarDay.month) + "-")
                                .append("0" + (calendarDay.dayOfMonth));
                    }else{
                        stringBuilder.append(calendarDay.year + "-")
                                .append("0" + (calendarDay.month) + "-")
                                .append((calendarDay.dayOfMonth));
                    }
                }

                String signDate = stringBuilder.toString();
                Log.e("ssssssssssss",signDate);
                // Out-of-month cells never get an icon, and a date listed twice in signedDates
                // adds two stacked icons.
                if (days.get(position).isInMonth && signedDates.get(i).equals(signDate)) {
                    //如果该日期在本月之内并且是签到日期就显示签到图标
                    ImageView image = new ImageView(mContext);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    image.setLayoutParams(params);
                    image.setImageResource(R.drawable.signed);
                    iconFrame.addView(image);
                    Log.e("15200000","" + signedDates.get(i));
                }
            }

            //今天的日期显示颜色
            if (days.get(position).isToday) {
                dayText.setTextColor(Color.parseColor("#66cccc"));
            }
            //若不是本月的日期，颜色显示为灰色
            if (!days.get(position).isInMonth) {
                dayText.setTextColor(resources.getColor(R.color.dark_slate_gray));
            }
            item.setTag(days.get(position));
        }
        return item;
    }

    /**
     * 填入数据
     */
    public void setDays(List<CalendarDay> days) {
        this.days = days;
    }

    static class ViewHolder {
        @Bind(R.id.calendat_item_fragment)
        FrameLayout calendatItemFragment;
    }
}
