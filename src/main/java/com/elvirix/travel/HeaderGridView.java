package com.elvirix.travel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.elvirix.travel.util.Log;

/**
 * A GridView with a header row above its items. The adapter given to setAdapter is wrapped: the
 * header row takes the first numColumns grid positions (the header view, full width, then
 * invisible placeholders), so a grid position is the item's position plus numColumns, while the
 * id of a clicked item is its position in the given adapter. The header row is not clickable.
 * The layout must give a fixed android:numColumns.
 */
public class HeaderGridView extends GridView {

	private static final String TAG = "RunawayHeaderGridView";

	// Set by setNumColumns, which GridView's constructor calls with the layout's value; no
	// initializer, so that value is kept.
	private int mNumColumns;
	/**
	 * Null until addHeaderView. While it is null, headerCells() is 0 and the wrapper passes every
	 * position straight through.
	 */
	private FrameLayout mHeaderContainer;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		// The count is kept because the wrapper needs the header's cell count. With auto_fit it
		// would be -1, which is why the layout must give a fixed number.
		super.setNumColumns(numColumns);
		mNumColumns = numColumns;
	}

	/**
	 * Puts v in the header row. Called before setAdapter.
	 */
	public void addHeaderView(View v) {
		Log.d(TAG, "addHeaderView numColumns : " + mNumColumns);
		// headerCells() reads this field on every call. Adding a header after setAdapter therefore
		// changes getCount without telling the grid. A second call replaces the first header.
		mHeaderContainer = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// As wide as the grid, not as one column.
				int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
						- HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		mHeaderContainer.addView(v);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter is passed through unwrapped.
		super.setAdapter(adapter == null ? null : new HeaderViewGridAdapter(adapter));
	}

	private class HeaderViewGridAdapter extends BaseAdapter {

		private final ListAdapter mAdapter;

		HeaderViewGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		private int headerCells() {
			return mHeaderContainer == null ? 0 : mNumColumns;
		}

		@Override
		public int getCount() {
			// For example, 3 columns and 10 items give 13 positions, and item 0 sits at position
			// 3.
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			// Header cells get -1, so an item's click id is its id in the given adapter.
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False whenever there is a header, so GridView asks isEnabled for each position.
			return headerCells() == 0 && mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// The extra type is for the placeholders. The header itself uses IGNORE_ITEM_VIEW_TYPE
			// and is not counted.
			return mAdapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0 && headerCells() > 0) {
				return IGNORE_ITEM_VIEW_TYPE; // the header itself is never recycled
			} else if (position < headerCells()) {
				// This is one past the wrapped adapter's types. For example, with 2 types the
				// items use 0 and 1, and the placeholders use 2.
				return mAdapter.getViewTypeCount(); // placeholders get the last type
			}
			return mAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0 && headerCells() > 0) {
				// The same container is returned every time. Because its type is ignored, it is
				// never handed back as convertView.
				return mHeaderContainer;
			} else if (position < headerCells()) {
				if (convertView == null) {
					// Invisible and as tall as the header: a grid row is as tall as its last cell.
					convertView = new View(getContext()) {
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
							setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
									mHeaderContainer.getMeasuredHeight());
						}
					};
					convertView.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}
			return mAdapter.getView(position - headerCells(), convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the wrapped adapter, so its notifyDataSetChanged
			// refreshes the grid.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
