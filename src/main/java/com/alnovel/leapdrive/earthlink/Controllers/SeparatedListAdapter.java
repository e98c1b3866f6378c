package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.R;

import java.util.ArrayList;

/**
 * List adapter that shows the rows of several adapters one after the other, each under a title
 * row. Title rows are shown even for empty sections and cannot be selected. Counts are read from
 * the section adapters on every call, since their lists change in place.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final Context mContext;
	private final ArrayList<String> mTitles = new ArrayList<String>();
	private final ArrayList<Adapter> mSections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		mContext = context;
	}

	public void addSection(String title, Adapter adapter) {
		mTitles.add(title);
		mSections.add(adapter);
	}

	/** Returns {section, position in the section}; the position is -1 for a title row. */
	private int[] locate(int position) {
		for (int section = 0; section < mSections.size(); section++) {
			int size = mSections.get(section).getCount() + 1;
			if (position < size) {
				return new int[] { section, position - 1 };
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("No row at " + position);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return mTitles.get(place[0]);
		}
		return mSections.get(place[0]).getItem(place[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		int type = 1;
		for (int section = 0; section < place[0]; section++) {
			type += mSections.get(section).getViewTypeCount();
		}
		return type + mSections.get(place[0]).getItemViewType(place[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] place = locate(position);
		if (place[1] >= 0) {
			return mSections.get(place[0]).getView(place[1], convertView, parent);
		}
		View header = convertView;
		if (header == null) {
			header = LayoutInflater.from(mContext).inflate(R.layout.list_header, parent, false);
		}
		((TextView) header.findViewById(R.id.list_header_title)).setText(mTitles.get(place[0]));
		return header;
	}
}
