// Stand-in for android.support.v4.view.ViewPager (support library): a ViewGroup showing one adapter page at a time, paged by setCurrentItem or a horizontal swipe.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * These are private here and there is no settling state; the support library exposes
     * SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING and SCROLL_STATE_SETTLING as public constants.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;

    private static class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private OnPageChangeListener mOnPageChangeListener;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setViewPagerObserver(null);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.setViewPagerObserver(mObserver);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, false);
    }

    /** The page is shown at once; the smooth slide is left out. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, false);
    }

    public void setOffscreenPageLimit(int limit) {
        if (limit < 1) {
            limit = 1;
        }
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private void setCurrentItemInternal(int item, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean selected = mCurItem != item;
        mCurItem = item;
        populate();
        if (selected) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
            for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                l.onPageSelected(item);
            }
        }
        scrollTo(item * pageWidth(), 0);
        dispatchScrolled(item, 0f, 0);
    }

    /** Pages are built once the pager has a window. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        populate();
    }

    /** Keeps the pages within the offscreen limit of the current one and makes the current one primary; waits for a window. */
    private void populate() {
        if (mAdapter == null || getWindowToken() == null) {
            return;
        }
        mAdapter.startUpdate(this);
        // A count that changed without notifyDataSetChanged is simply used here; the support
        // library throws IllegalStateException when it finds that.
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        if (count > 0) {
            addItem(mCurItem);
            for (int pos = mCurItem - 1; pos >= start; pos--) {
                addItem(pos);
            }
            for (int pos = mCurItem + 1; pos <= end; pos++) {
                addItem(pos);
            }
        }
        ItemInfo cur = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, cur != null ? cur.object : null);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    private void addItem(int position) {
        if (infoForPosition(position) == null) {
            mItems.add(new ItemInfo(mAdapter.instantiateItem(this, position), position));
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /** Pages report POSITION_NONE to be rebuilt or a new position to move; then the pages are refilled. */
    private void dataSetChanged() {
        int count = mAdapter.getCount();
        int newCurItem = mCurItem;
        boolean updating = false;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                if (!updating) {
                    mAdapter.startUpdate(this);
                    updating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                if (mCurItem == ii.position) {
                    newCurItem = Math.max(0, Math.min(mCurItem, count - 1));
                }
            } else {
                if (ii.position == mCurItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        if (updating) {
            mAdapter.finishUpdate(this);
        }
        if (count > 0) {
            setCurrentItemInternal(newCurItem, true);
        } else {
            populate();
        }
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void dispatchScrolled(int position, float offset, int offsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
        for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
            l.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void dispatchStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
        for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
            l.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    /** Page n sits n page widths to the right; the scroll position brings the current one into view. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (child.getVisibility() != GONE && ii != null) {
                // Every page is one full width with no gap; the support library lets the adapter's
                // getPageWidth give a fraction and setPageMargin add space between pages.
                int left = getPaddingLeft() + ii.position * width;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (!mDragging) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mDragging) {
            startDragIfPastSlop(ev);
        }
        return mDragging;
    }

    /** A drag moves the pages with the finger; let go past a third of a page, it goes on to the next or previous page. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPastSlop(ev);
                }
                if (mDragging) {
                    int width = pageWidth();
                    int max = (mAdapter.getCount() - 1) * width;
                    int scrollX = (int) Math.max(0, Math.min(max, getScrollX() + mLastX - x));
                    mLastX = x;
                    scrollTo(scrollX, 0);
                    if (width > 0) {
                        dispatchScrolled(scrollX / width, (scrollX % width) / (float) width, scrollX % width);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float dx = mDownX - x;
                    int item = mCurItem;
                    // Only the distance from the touch-down point counts, a third of a page; the
                    // support library also turns a fast fling into a page change and otherwise
                    // picks the page by how far the scroll has gone.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > pageWidth() / 3f) {
                        item += dx > 0 ? 1 : -1;
                    }
                    setCurrentItemInternal(item, true);
                    // The pager jumps straight to the page and goes from dragging to idle; the
                    // support library animates the settle and reports the settling state between
                    // them.
                    dispatchStateChanged(SCROLL_STATE_IDLE);
                }
                break;
        }
        return true;
    }

    private void startDragIfPastSlop(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Horizontal travel need only beat vertical travel here; the support library needs more
        // than twice the vertical travel, gives up on a gesture once it has moved vertically past
        // the slop, and lets scrollable children take the move first.
        if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            dispatchStateChanged(SCROLL_STATE_DRAGGING);
        }
    }
}
