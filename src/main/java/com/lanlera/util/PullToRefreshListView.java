package com.lanlera.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.connexionaxa.R;

/**
 * A ListView with a header that asks for a refresh when the list is pulled down at its top
 */
public class PullToRefreshListView extends ListView
{
	// How far the list must be pulled down to refresh
	private static final int PULL_DISTANCE_DIP = 60;

	private OnRefreshListener onRefreshListener;
	private TextView refreshHeader;
	private float pullStartY = -1;
	private boolean is_refreshing = false;

	public interface OnRefreshListener
	{
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		refreshHeader = new TextView(context);
		refreshHeader.setGravity(Gravity.CENTER);
		refreshHeader.setText(R.string.pull_to_refresh);
		addHeaderView(refreshHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		onRefreshListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// a pull starts only with the top of the list shown
			pullStartY = (getFirstVisiblePosition() == 0) ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			float pulled = event.getY() - pullStartY;
			if (pullStartY >= 0 && !is_refreshing && pulled >= PULL_DISTANCE_DIP * getResources().getDisplayMetrics().density)
			{
				prepareForRefresh();
				onRefresh();
			}
			pullStartY = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	public void prepareForRefresh()
	{
		is_refreshing = true;
		refreshHeader.setText(R.string.msgLoading);
	}

	public void onRefresh()
	{
		if (onRefreshListener != null)
		{
			onRefreshListener.onRefresh();
		}
	}

	/**
	 * Ends the refresh : the list shows the rows that were added to its adapter's data
	 */
	public void onRefreshComplete()
	{
		is_refreshing = false;
		refreshHeader.setText(R.string.pull_to_refresh);

		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
		{
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof BaseAdapter)
		{
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
