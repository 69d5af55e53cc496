/*
 * Hosts the two leaderboards in a two-page ViewPager with a clickable tab strip and a share
 * button. Tab clicks and page swipes both go through selectTab, which records the selected index
 * so the round trip between setCurrentItem and onPageSelected stops after one pass.
 * IndicatorAdapter tracks the page on screen, and both sharing and visibility forwarding act on
 * that page. Sharing takes a snapshot of the current list on the UI thread, then builds and saves
 * the combined image on a worker thread, and finally opens a share chooser back on the UI thread.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.ShareImageUtils;
import cool.pang.running_router.widget.LoadingDialog;

import java.io.File;

public class RouterRankRootFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View rootView;
    private TextView rankTabText;
    private TextView costTabText;
    private View rankIndicatorLine;
    private View costIndicatorLine;
    private View rankTab;
    private View costRankTab;
    private ViewPager viewPager;
    private IndicatorAdapter pagerAdapter;
    private View shareButton;

    /**
     * -1 matches no tab, so the first selectTab call always takes effect.
     */
    private int selectedTab = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view tree is built once and reused when the fragment's view is recreated. Before
        // returning, it is detached from any previous parent, because a View can have only one
        // parent and adding it again would throw.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_rank_root, container, false);

            shareButton = rootView.findViewById(R.id.share);

            rankTab = rootView.findViewById(R.id.indicator_rank);
            costRankTab = rootView.findViewById(R.id.indicator_cost_rank);
            rankIndicatorLine = rootView.findViewById(R.id.rank_indicator_line);
            costIndicatorLine = rootView.findViewById(R.id.cost_rank_indicator_line);
            rankTabText = rootView.findViewById(R.id.text_rank);
            costTabText = rootView.findViewById(R.id.text_cost_rank);

            viewPager = rootView.findViewById(R.id.viewPager);

            // Marks the first tab before the adapter is attached; the pager itself starts on page
            // 0.
            selectTab(0);

            setupPager();

            rankTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(0);
                }
            });

            costRankTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(1);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareRank();
                }
            });
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void shareRank(){

        // The cancelable dialog stays up during the capture and file work until the UI-thread step
        // dismisses it.
        final LoadingDialog dialog = LoadingDialog.create(getContext());
        dialog.setCancelable(true);
        dialog.show();

        // Captured here on the UI thread because captureShareImage creates, measures and draws
        // views; only bitmap and file work runs on the worker.
        final Bitmap bitmap = pagerAdapter.currentFragment.captureShareImage();
        // The worker keeps the activity, as the fragment loses it when the user leaves meanwhile.
        final FragmentActivity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // A failed score (scoreFailed == 1) is described by scoreHint instead of
                // scoreComment.
                String description = AppState.scoreComment;
                if (AppState.scoreFailed == 1){
                    description = AppState.scoreHint;
                }

                String value = String.valueOf(AppState.testScore);
                Bitmap topBitmap = ShareImageUtils.createShareImage(activity, value, description);
                Bitmap shareBitmap = ShareImageUtils.concatVertical(topBitmap, bitmap);
                final String imagePath = ShareImageUtils.saveBitmap(activity, shareBitmap);

                // All three bitmaps, including the ranking snapshot, are recycled once the file is
                // saved, so none of them may be used afterwards.
                topBitmap.recycle();
                bitmap.recycle();
                shareBitmap.recycle();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the user has left, the dialog went with the screen and nothing is
                        // shared.
                        if (getActivity() == null) {
                            return;
                        }
                        dialog.dismiss();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // Without a saved path the chooser offers a plain-text share that carries
                        // only the subject; when the file exists, the image is attached as a file
                        // Uri.
                        if (imagePath == null || imagePath.equals("")) {
                            shareIntent.setType("text/plain");
                        } else {
                            File file = new File(imagePath);
                            if (file != null && file.exists() && file.isFile()) {

                                shareIntent.setType("image/jpg");
                                Uri u = Uri.fromFile(file);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                            }
                        }
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "懂路由——专业的路由器评测APP");
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(shareIntent, "分享到"));
                    }
                });
            }
        });
        thread.start();
    }

    private void setupPager(){
        pagerAdapter = new IndicatorAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * A call with the index already selected returns early, which ends the loop of tab click,
     * setCurrentItem and onPageSelected. Index 0 selects the ranking and any other value selects
     * the cost ranking.
     */
    public void selectTab(int tabIndex){

        if (selectedTab == tabIndex){
            return;
        }

        selectedTab = tabIndex;

        if (tabIndex == 0) {
            rankTabText.setSelected(true);
            costTabText.setSelected(false);
            rankIndicatorLine.setVisibility(View.VISIBLE);
            costIndicatorLine.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
            rankTabText.setSelected(false);
            costTabText.setSelected(true);
            rankIndicatorLine.setVisibility(View.INVISIBLE);
            costIndicatorLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes go through selectTab so the tab strip follows the pager.
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards visibility to the current page so it can reload. The share button appears only
        // once AppState.testScore is positive.
        if (isVisibleToUser && pagerAdapter != null){
            pagerAdapter.currentFragment.setUserVisibleHint(isVisibleToUser);
            shareButton.setVisibility(AppState.testScore > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static class IndicatorAdapter extends FragmentPagerAdapter {

        /**
         * Set in setPrimaryItem to the page on screen; null until the pager first sets its primary
         * item.
         */
        RouterRankFragment currentFragment;

        public IndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The page position doubles as the ranking type: 0 is TYPE_RANK and 1 is
            // TYPE_COST_RANK.
            return RouterRankFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentFragment = (RouterRankFragment) object;
        }
    }
}
