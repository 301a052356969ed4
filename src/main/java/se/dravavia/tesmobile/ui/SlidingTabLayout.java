/*
 * Shows a scrolling row of text tabs for a ViewPager. setViewPager builds one TextView per adapter
 * page into an inner horizontal strip and registers a page listener. A tab click (through
 * setCurrentItem) and a swipe both end in selectTab. selectTab records mSelectedPosition, marks
 * the tab selected, scrolls to it and redraws. dispatchDraw then paints the indicator bar under
 * that tab. Tabs are made only from the adapter the pager holds when setViewPager is called.
 */
package se.dravavia.tesmobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs above a ViewPager: one tab per page, titled by the adapter's page titles. A
 * click on a tab selects its page, and a bar in the indicator colour marks the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private static final int INDICATOR_HEIGHT_DP = 3;
	private static final int TAB_PADDING_DP = 12;

	private final LinearLayout mTabStrip;
	private final Paint mIndicatorPaint = new Paint();
	private final int mIndicatorHeight;
	/**
	 * With this single colour every tab's bar uses it, since position % 1 is always 0.
	 */
	private int[] mIndicatorColors = { 0xFF33B5E5 };
	private boolean mFittingChildren;
	private ViewPager mViewPager;
	private int mSelectedPosition;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.horizontalScrollViewStyle);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport stretches the strip to the full width when the tabs are narrower, which
		// the weighted tabs of fitting mode need.
		setFillViewport(true);
		mIndicatorHeight = dp(INDICATOR_HEIGHT_DP);
		mTabStrip = new LinearLayout(context);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The selected tab's bar takes colors[position % colors.length]. */
	public void setSelectedIndicatorColors(int... colors) {
		mIndicatorColors = colors;
		invalidate();
	}

	/** True spreads the tabs evenly over the whole width. */
	public void setFittingChildren(boolean fittingChildren) {
		mFittingChildren = fittingChildren;
		// Existing tabs get new params too, so the mode can be switched after setViewPager.
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			mTabStrip.getChildAt(i).setLayoutParams(tabLayoutParams());
		}
	}

	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager == null) {
			return;
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A final copy, because the click listener must capture a value that does not change
			// with i.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			mTabStrip.addView(tab, tabLayoutParams());
		}
		// Marks the pager's current page at once, so the bar is right before any page change.
		selectTab(viewPager.getCurrentItem());
	}

	private LinearLayout.LayoutParams tabLayoutParams() {
		// Width 0 with weight 1 splits the width equally: three tabs in 360 px get 120 px each.
		return mFittingChildren
				? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	private void selectTab(int position) {
		mSelectedPosition = position;
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
		// getChildAt returns null for a position outside the strip, for example when the adapter
		// has no pages, and then nothing scrolls.
		View tab = mTabStrip.getChildAt(position);
		if (tab != null) {
			smoothScrollTo(tab.getLeft(), 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the bar is painted over the bottom of the tabs.
		super.dispatchDraw(canvas);
		View tab = mTabStrip.getChildAt(mSelectedPosition);
		if (tab != null && mIndicatorColors.length > 0) {
			// With colours {A, B}, position 3 takes index 3 % 2 = 1, which is B.
			mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
			canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(),
					mIndicatorPaint);
		}
	}

	private int dp(int value) {
		// Adding 0.5 rounds to the nearest pixel: at density 2.0, 3 dp gives 6.5 and then 6 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
