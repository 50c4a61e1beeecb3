package com.lanribex.lib.layout.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section row of the rows on screen drawn at its top. Which rows are
 * sections is told by the adapter through PinnedSectionListAdapter. The pinned row is only drawn:
 * touches go to the list rows below it.
 */
public class PinnedSectionListView extends ListView
{
	public interface PinnedSectionListAdapter extends ListAdapter
	{
		/**
		 * True when rows of this view type are sections that stay pinned at the top.
		 */
		boolean isItemViewTypePinned(int viewType);
	}

	private View pinnedView;
	private int pinnedPosition = -1;

	private final DataSetObserver dataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			clearPinnedView();
		}

		@Override
		public void onInvalidated()
		{
			clearPinnedView();
		}
	};

	public PinnedSectionListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		ListAdapter oldAdapter = getAdapter();
		if (oldAdapter instanceof PinnedSectionListAdapter)
		{
			oldAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		clearPinnedView();
		super.setAdapter(adapter);
		if (adapter instanceof PinnedSectionListAdapter)
		{
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	private void clearPinnedView()
	{
		pinnedView = null;
		pinnedPosition = -1;
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position)
	{
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0)
		{
			return;
		}
		PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
		int firstPosition = getFirstVisiblePosition();
		if (firstPosition >= adapter.getCount())
		{
			return;
		}

		// The section the first visible row belongs to.
		int sectionPosition = firstPosition;
		while (sectionPosition >= 0 && !isPinned(adapter, sectionPosition))
		{
			sectionPosition--;
		}
		// No section above, or the section row itself is fully in view: nothing to pin.
		if (sectionPosition < 0 || (sectionPosition == firstPosition && getChildAt(0).getTop() >= getPaddingTop()))
		{
			return;
		}

		if (pinnedView == null || pinnedPosition != sectionPosition)
		{
			pinnedView = adapter.getView(sectionPosition, null, this);
			pinnedPosition = sectionPosition;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

		// The next section row pushes the pinned one up as it arrives at the top.
		int offset = 0;
		for (int i = 1; i < getChildCount() && firstPosition + i < adapter.getCount(); i++)
		{
			if (isPinned(adapter, firstPosition + i))
			{
				int top = getChildAt(i).getTop() - getPaddingTop();
				if (top < pinnedView.getMeasuredHeight())
				{
					offset = top - pinnedView.getMeasuredHeight();
				}
				break;
			}
		}

		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinnedView.draw(canvas);
		canvas.restore();
	}
}
