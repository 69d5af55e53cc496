package cool.pang.running_router.view.vertical.adapter;

import cool.pang.running_router.view.vertical.widget.TabView;

/**
 * Source of VerticalTabLayout's tabs, one per page of the pager's adapter. A background of 0
 * keeps the tab's own.
 */
public interface TabAdapter {
    /**
     * Positions asked of the other methods run from 0 to getCount() - 1, one per page.
     */
    int getCount();

    TabView.Badge getBadge(int position);

    TabView.Title getTitle(int position);

    TabView.Icon getIcon(int position);

    int getBackground(int position);
}
