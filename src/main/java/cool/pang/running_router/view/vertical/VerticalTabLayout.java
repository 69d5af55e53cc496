package cool.pang.running_router.view.vertical;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cool.pang.running_router.view.vertical.adapter.TabAdapter;
import cool.pang.running_router.view.vertical.widget.TabView;

/**
 * Scrolling column of tabs, one per page of a ViewPager whose adapter is also a TabAdapter.
 * Tapping a tab shows its page and turning a page selects its tab.
 */
public class VerticalTabLayout extends ScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private int selectedPosition = 0;

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.VERTICAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        pagerAdapter = viewPager.getAdapter();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pages (brands) may arrive after setup, so the tabs are made again whenever the
        // adapter's data changes.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                populateTabs();
            }
        });
        populateTabs();
    }

    private void populateTabs() {
        tabStrip.removeAllViews();
        TabAdapter tabAdapter = (TabAdapter) pagerAdapter;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            final int position = i;
            TabView tab = new TabView(getContext());
            tab.setTitle(tabAdapter.getTitle(i));
            if (tabAdapter.getBackground(i) != 0) {
                tab.setBackgroundResource(tabAdapter.getBackground(i));
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        selectTab(selectedPosition);
    }

    /**
     * Marks only the tab at position as selected and scrolls it into the middle where the column
     * is longer than the view.
     */
    private void selectTab(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(0, tab.getTop() - (getHeight() - tab.getHeight()) / 2);
        }
    }
}
