/*
 * Hosts four Wi-Fi pages (info, channel radar, own network, channel check) in a ViewPager under a
 * tab row, with a cursor image that slides beneath the selected tab. The view and its pages are
 * built once and cached in rootView. Each onCreateView detaches the cached view from any old
 * parent, returns it, and restores the cursor at currentIndex. A tab click only changes the pager
 * item; onPageSelected then resets the tabs, marks the new one and animates the cursor between
 * slots. A no-Wi-Fi hint is shown when the view is created without a Wi-Fi connection, and a local
 * broadcast receiver, alive from onCreate to onDestroy, shows or hides it afterwards.
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.MyFragment;

import java.util.ArrayList;

public class WifiFragment extends MyFragment {
	private Context context;
	private View rootView;
	/**
	 * currentIndex is the selected page, 0 to 3. It outlives a destroyed view, so onCreateView can
	 * put the cursor back in place. cursorStep is one tab's width in pixels.
	 */
	private int currentIndex = 0, cursorStep = 0;
	private int tabTextColor = Color.rgb(0, 0, 0);
	private ViewPager viewPager;
	private ImageView cursorImage;
	private TextView infoTab, radarTab, myWifiTab, checkTab;
	private ArrayList<Fragment> pages;
	private TabPagerAdapter pagerAdapter;
	private BroadcastReceiver connectReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		tabTextColor = context.getResources().getColor(R.color.tab_text_color_normal);
		// Registered before any view exists, so a broadcast can arrive while rootView is still
		// null.
		registerConnectReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterConnectReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the view hierarchy and pages once per fragment. initTabs must run before
		// initViewPager, because the page listener touches the tab views.
		if (rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.wifi_fragment, null);
			initCursor();
			initTabs();
			initViewPager();
			infoTab.setSelected(true);
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi counts as connected only when its info exists and is both connected and available.
		// This code only shows the hint; only the receiver hides it.
		boolean isWifiConnected = wifiInfo != null && wifiInfo.isConnected() && wifiInfo.isAvailable();
		if (!isWifiConnected) {
			showNoWifiHint();
		}
		// A cached rootView may still be attached to the container of an earlier view, and the
		// framework throws when it adds a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Restores the cursor with a translation from 0 to the current slot, kept by fill-after.
		// On a 1080 px wide screen showing page 2, that is 270 * 2 = 540 px.
		Animation animation = new TranslateAnimation(0, cursorStep * currentIndex, 0, 0);
		animation.setFillAfter(true);
		cursorImage.startAnimation(animation);
		return rootView;
	}

	private void initViewPager() {
		viewPager = rootView.findViewById(R.id.wifi_view_pager);
		pages = new ArrayList<Fragment>();
		WifiInfoFragment wifiInfoFragment = new WifiInfoFragment();
		ChannelRadarFragment radarFragment = new ChannelRadarFragment();
		MyWifiFragment myWifiFragment = new MyWifiFragment();
		ChannelCheckFragment checkFragment = new ChannelCheckFragment();
		pages.add(wifiInfoFragment);
		pages.add(radarFragment);
		pages.add(myWifiFragment);
		pages.add(checkFragment);
		// Uses the child fragment manager because the pages are nested inside this fragment.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), pages);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new WeekOnPageChangeListener());
		viewPager.setCurrentItem(currentIndex);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void initCursor() {
		cursorImage = rootView.findViewById(R.id.wifi_cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Splits the width into four equal tabs: a 1080 px wide screen gives 270 px per step.
		cursorStep = dm.widthPixels / 4;
	}

	private void initTabs() {
		infoTab = rootView.findViewById(R.id.wifi_info);
		radarTab = rootView.findViewById(R.id.channel_radar);
		myWifiTab = rootView.findViewById(R.id.my_wifi_info);
		checkTab = rootView.findViewById(R.id.channel_check);
		infoTab.setOnClickListener(new TabClickListener(0));
		radarTab.setOnClickListener(new TabClickListener(1));
		myWifiTab.setOnClickListener(new TabClickListener(2));
		checkTab.setOnClickListener(new TabClickListener(3));
	}

	/**
	 * Serves the fixed list built in initViewPager, so getItem hands back the same four instances
	 * each time.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	/**
	 * Only page selection does any work; the scroll callbacks are empty.
	 */
	public class WeekOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {// 状态回调
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {// 页面滑动回调
		}

		@Override
		public void onPageSelected(int position) {// 页面选中回调
			radarTab.setBackgroundResource(R.drawable.action_tab_btn_normal);
			myWifiTab.setBackgroundResource(R.drawable.action_tab_btn_normal);
			checkTab.setBackgroundResource(R.drawable.action_tab_btn_normal);
			infoTab.setBackgroundResource(R.drawable.action_tab_btn_normal);
			infoTab.setSelected(false);
			checkTab.setSelected(false);
			myWifiTab.setSelected(false);
			radarTab.setSelected(false);
			Animation animation = null;
			// Each case animates from the old slot, cursorStep * currentIndex, to the new slot,
			// cursorStep * position. Going from page 3 to page 1 with 270 px steps runs from 810
			// to 270.
			switch (position) {
			case 0:
				if (currentIndex == 1) {
					animation = new TranslateAnimation(cursorStep, 0, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(cursorStep * 2, 0, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(cursorStep * 3, 0, 0, 0);
				}
				infoTab.setSelected(true);
				break;
			case 1:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(0, cursorStep, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(cursorStep * 2, cursorStep, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(cursorStep * 3, cursorStep, 0, 0);
				}
				radarTab.setSelected(true);
				break;
			case 2:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(0, cursorStep * 2, 0, 0);
				} else if (currentIndex == 1) {
					animation = new TranslateAnimation(cursorStep, cursorStep * 2, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(cursorStep * 3, cursorStep * 2, 0, 0);
				}
				myWifiTab.setSelected(true);
				break;
			case 3:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(0, cursorStep * 3, 0, 0);
				} else if (currentIndex == 1) {
					animation = new TranslateAnimation(cursorStep, cursorStep * 3, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(cursorStep * 2, cursorStep * 3, 0, 0);
				}
				checkTab.setSelected(true);
				break;
			}
			// Updated after the switch, which still needs the old index to pick where the move
			// starts.
			currentIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursorImage.setAnimation(animation);
			cursorImage.startAnimation(animation);
		}
	}

	/**
	 * A click only changes the pager page; the highlighting and cursor movement follow from
	 * onPageSelected.
	 */
	public class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int index) {
			tabIndex = index;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	private void showNoWifiHint() {
		// The receiver can fire before the view is built, and then there is nothing to show yet.
		if (rootView != null) {
			rootView.findViewById(R.id.no_wifi_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.connect_wifi).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Opens the system Wi-Fi network picker; the extra asks it to show its button
					// bar.
					intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
					intent.putExtra("extra_prefs_show_button_bar", true);
					startActivity(intent);
				}
			});
		}
	}

	private void registerConnectReceiver() {
		connectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as connected and hides the hint.
				if (intent.getBooleanExtra("wifi_connect", true)) {
					// rootView is kept while the view is destroyed, so the hint is also hidden in the
					// cached view that onCreateView returns again.
					if (rootView != null) {
						rootView.findViewById(R.id.no_wifi_layout).setVisibility(View.GONE);
					}
				} else {
					showNoWifiHint();
				}
			}
		};
		// Listens for an in-process broadcast with exactly this action, so a sender must use
		// LocalBroadcastManager and the same string.
		IntentFilter filter = new IntentFilter("intnet_wifi_connect");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectReceiver, filter);
	}

	private void unregisterConnectReceiver() {
		// Any failure while unregistering is swallowed, so onDestroy can still finish.
		try {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(connectReceiver);
		} catch (Exception e) {
		}
	}

}
