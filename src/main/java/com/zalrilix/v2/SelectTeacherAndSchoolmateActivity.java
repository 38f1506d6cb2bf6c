/*
 * Lets the user tick teachers and classmates from a list passed in under TSList, then hands the
 * list back to the caller. The list is sorted with PinyinComparator and shown through
 * SortModelAdapter, and touching a letter on the SideBar jumps to that letter's first entry.
 * Ticking a row flips both its CheckBox and the model's selected flag. The confirm button returns
 * the whole list as SelectList with RESULT_OK, and the back arrow and the Back key return
 * RESULT_CANCELED.
 */
package com.zalrilix.v2;

import app.book.PinyinComparator;
import app.book.SortModelAdapter;
import app.book.CharacterParser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v2.view.SideBar;
import com.zalrilix.v2.view.SortModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 选择老师和同学
 */
public class SelectTeacherAndSchoolmateActivity extends BaseActivity {

    private ArrayList<SortModel> sortModels;
    private SortModelAdapter adapter;
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    private SideBar sideBar;
    private TextView dialogText;
    private ListView listView;
    private ViewGroup titleBar;

    /*
     * 得到数据
     */
    private void loadTeacherList() {
        // The list is null if the caller sent no TSList.
        sortModels = getIntent().getParcelableArrayListExtra("TSList");
    }

    /*
     * 初始化侧边栏以及侧边栏的文字提示
     */
    private void initList() {
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar_select);
        dialogText = (TextView) findViewById(R.id.dialog_select);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // A result of -1 leaves the list where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.list_select);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CheckBox box = (CheckBox) view.findViewById(R.id.checked_id);
                boolean checkStatus = box.isChecked();
                box.setChecked(!checkStatus);
                // The click position is used directly as an index into sortModels, which works
                // because the adapter is built on this same sorted list.
                sortModels.get(position).setSelected(!checkStatus);
            }
        });

        // Sorting before the adapter is made keeps row positions and sortModels indices the same.
        Collections.sort(sortModels, pinyinComparator);
        adapter = new SortModelAdapter(this, sortModels);
        listView.setAdapter(adapter);
    }

    /*
     * 初始化标题栏
     */
    private void initTitleBar(ViewGroup titleBar) {
        ImageButton backBtn = (ImageButton) titleBar.findViewById(R.id.top_btn);
        Button actionBtn = (Button) titleBar.findViewById(R.id.title_action);
        TextView text = (TextView) titleBar.findViewById(R.id.textTile);
        text.setText("选择提问");
        actionBtn.setText("确定");
        actionBtn.setVisibility(View.VISIBLE);
        //设置返回按钮监听事件
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        //设置确认按钮监听事件
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Every entry is returned, ticked or not, so the caller must check each model's
                // selected flag to find the ones chosen.
                intent.putParcelableArrayListExtra("SelectList", sortModels);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees a
        // cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before initList runs, because initList sorts this list and builds the adapter
        // from it.
        loadTeacherList();
        setContentView(R.layout.v2_ts_selector_layout);
        titleBar = (LinearLayout) findViewById(R.id.title_select);
        setImmerseLayout(titleBar);
        initTitleBar(titleBar);
        initList();
    }
}
