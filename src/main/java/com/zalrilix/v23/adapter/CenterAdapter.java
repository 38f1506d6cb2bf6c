/*
 * List adapter for CenterActivity's activities: each row shows an item's title and image, and
 * tapping the row's layout opens CenterUrlActivity with the item's URL in the "url" extra. getView
 * creates a ViewHolder, which binds its three views through ButterKnife, then fills them from the
 * item at that position.
 */
package com.zalrilix.v23.adapter;

import app.book.ImageLoader;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalrilix.R;
import com.zalrilix.v23.activity1.CenterActivity;
import com.zalrilix.v23.activity1.CenterUrlActivity;
import com.zalrilix.v23.bean.CenterBean;

import java.util.List;

public class CenterAdapter extends BaseAdapter {

    //填入数据用的list
    private List<CenterBean.DataBean.ActivitiesBean> activities;
    //上下文
    private Context context;

    public CenterAdapter(CenterActivity context, List<CenterBean.DataBean.ActivitiesBean> activities) {
        this.context = context;
        this.activities = activities;
    }

    @Override
    public int getCount() {
        // activities must be non-null. The list reference is stored as given, so changes to it
        // show only after the caller refreshes the adapter.
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view starts as null and convertView is never assigned to it, so the first branch always
        // runs and each call inflates a fresh row with its own ViewHolder.
        View view = null;
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(context, R.layout.center_item, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        String title = activities.get(position).getTitle();
        // The URL is final so the click listener can capture it for this position; each row gets
        // its own listener.
        final String url = activities.get(position).getUrl();
        ImageLoader.with(context).load(activities.get(position).getImage()).into(viewHolder.centerImage);
        viewHolder.centerTextview.setText(title);
        viewHolder.centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CenterAdapter.this.context, CenterUrlActivity.class);
                intent.putExtra("url", url);
                CenterAdapter.this.context.startActivity(intent);
            }
        });
        return view;
    }

    class ViewHolder {
        @Bind(R.id.center_textview)
        TextView centerTextview;
        @Bind(R.id.center_image)
        ImageView centerImage;
        @Bind(R.id.center_layout)
        LinearLayout centerLayout;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
