/*
 * Backs a list view with two parallel lists: names give each row's text and the row count, and
 * paths give the item at the same position.
 */
package com.calrovik.kassandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** 下载列表：每行显示文件或文件夹的名字 */
public class MyAdapter extends BaseAdapter {
private Context mContext;
/**
 * The caller's lists are kept, not copied, and paths must be at least as long as names, or getItem
 * fails on the last rows.
 */
private ArrayList<String> names;
private ArrayList<String> paths;

public MyAdapter(Context context, ArrayList<String> names, ArrayList<String> paths) {
	mContext = context;
	this.names = names;
	this.paths = paths;
}

public int getCount() {
	return names.size();
}

public Object getItem(int position) {
	return paths.get(position);
}

public long getItemId(int position) {
	return position;
}

public View getView(int position, View convertView, ViewGroup parent) {
	if (convertView == null) {
		// A recycled row is reused; only a new one is inflated from the platform's one-line
		// layout.
		convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
	}
	((TextView) convertView.findViewById(android.R.id.text1)).setText(names.get(position));
	return convertView;
}
}
