/*
 * Shows router brands as vertical tabs, each paging to a group of that brand's models, and lets
 * the user pick one model to submit. Brands are fetched once in onCreate and handed to
 * BrandPagerAdapter, which serves both the ViewPager pages and the tab titles. Tapping a model
 * records brand and type and enables the finish button, and confirming broadcasts them and closes
 * the screen. A receiver registered in onCreate and removed in onDestroy also closes the screen
 * when FeedBack2Activity reports a successful post.
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lzy.okgo.model.Response;

import cool.dong.router.R;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.net.BrandsBeanReq;
import cool.pang.running_router.view.TextViewGroup;
import cool.pang.running_router.view.vertical.VerticalTabLayout;
import cool.pang.running_router.view.vertical.adapter.TabAdapter;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.view.vertical.widget.TabView;
import cool.pang.running_router.widget.CustomAlertDialog;

import java.util.List;

public class SelectRouterTypeActivity extends AppCompatActivity {

  public static final String TAG = "SelectRouterTypeActivity";
  /**
   * FeedBack2Activity broadcasts this action after a successful post, and the receiver here
   * finishes this activity when it arrives.
   */
  public static final String FINISH_FEEDBACK_ACTION = "event_finish_feedback";

  private VerticalTabLayout tabLayout;
  private ViewPager viewPager;
  private BrandPagerAdapter adapter;
  /**
   * The one highlighted model view, shared across all pages, so picking a model on another brand's
   * page un-highlights the previous pick.
   */
  private TextView selectedView;
  /**
   * Both are set together on each model tap and read when the confirm dialog is built and when its
   * extras are sent.
   */
  private String brand, type;
  private BroadcastReceiver finishReceiver;

  public static void start(Context context) {
    Intent intent = new Intent(context, SelectRouterTypeActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_type);
    tabLayout = findViewById(R.id.tablayout);
    viewPager = findViewById(R.id.viewpager);
    adapter = new BrandPagerAdapter();
    viewPager.setAdapter(adapter);
    // The adapter also implements TabAdapter, so the tabs take their titles from the same brand
    // list as the pages.
    tabLayout.setupWithViewPager(viewPager);

    BrandsBeanReq.request(new JsonCallback<BrandsBeanReq.Bean>() {
      @Override
      public void onSuccess(Response<BrandsBeanReq.Bean> response) {
        Log.d(TAG, "onSuccess");
        if (response != null && response.body() != null) {
          BrandsBeanReq.Bean bean = response.body();
          // When errno is nonzero or data is null nothing is set, and the adapter stays at zero
          // pages.
          if (bean.errno == 0 && bean.data != null) {
            adapter.setBrands(bean.data);
          }
        }
      }
    });

    // Disabled until the first model tap, so brand and type are already set by the time the
    // confirm dialog reads them.
    findViewById(R.id.btn_finish).setEnabled(false);
    findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The message is built when the button is pressed, so it uses the brand and type current
        // at that moment.
        CustomAlertDialog.showFull(SelectRouterTypeActivity.this, R.string.tip_label, -1,
            "您选择的型号是 " + brand + " " + type +"，确定要提交吗?",
            R.string.confirm_label, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Sends the pick as the extras brand and type under the action event_post_model,
                // then closes this screen.
                Intent intent = new Intent("event_post_model");
                intent.putExtra("brand", brand);
                intent.putExtra("type", type);
                sendBroadcast(intent);
                finish();
              }
            }, R.string.cancel_str, new View.OnClickListener() {
              @Override
              public void onClick(View v) {

              }
            }, null, true);
      }
    });
    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.feed_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FeedBack2Activity.start(SelectRouterTypeActivity.this);
      }
    });
    // Paired with unregisterFinishReceiver in onDestroy.
    registerFinishReceiver();
  }

  @Override
  protected void onDestroy() {
    unregisterFinishReceiver();
    super.onDestroy();
  }

  private class BrandPagerAdapter extends PagerAdapter implements TabAdapter {

    /**
     * Null until the brand request succeeds.
     */
    private BrandsBeanReq.BrandsBean brands;

    public BrandPagerAdapter() {
    }

    public void setBrands(BrandsBeanReq.BrandsBean brands) {
      this.brands = brands;
      // Makes the ViewPager query getCount again and build pages for the new list.
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // Returns 0 before data arrives or when brandlists is null.
      if (brands != null && brands.brandlists != null) {
        return brands.brandlists.size();
      }
      return 0;
    }

    @Override
    public TabView.Badge getBadge(int position) {
      return null;
    }

    @Override
    public TabView.Title getTitle(int position) {
      if (brands != null) {
        String brandTitle = brands.brandlists.get(position).brand;
        return new TabView.Title.Builder()
            .setContent(brandTitle)
            .setTextColor(0xFF40465A, 0xFF40465A)
            .setTextSize(14)
            .build();
      }
      // Before brands are set, this title carries only styling and no text.
      return new TabView.Title.Builder()
          .setTextColor(0xFF40465A, 0xFF40465A)
          .setTextSize(14)
          .build();
    }

    @Override
    public TabView.Icon getIcon(int position) {
      return null;
    }

    @Override
    public int getBackground(int position) {
      return 0;
    }

    /**
     * Builds a fresh page on each call: a scroll view holding a TextViewGroup with one tappable
     * TextView per model of the brand at this position. For example, a brand with three models
     * yields three views in its group.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ScrollView scrollView = new ScrollView(SelectRouterTypeActivity.this);
      scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
      scrollView.setPadding(0, 0, 0, DensityUtil.dip2px(SelectRouterTypeActivity.this, 70.0F));
      TextViewGroup group = new TextViewGroup(SelectRouterTypeActivity.this, null);
      List<String> models = brands.brandlists.get(position).models;
      // Captured as final so that each click listener records the brand of its own page.
      final String brandName = brands.brandlists.get(position).brand;
      for (String model : models) {
        TextView textView = new TextView(SelectRouterTypeActivity.this);
        textView.setText(model);
        textView.setTextSize(13);
        textView.setTextColor(Color.parseColor("#40465A"));
        textView.setBackground(getResources().getDrawable(R.drawable.bg_gray_line));
        textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Reset the previously selected model before highlighting the new one
            if (selectedView != null) {
              selectedView.setBackground(getResources().getDrawable(R.drawable.bg_gray_line));
              selectedView.setTextColor(Color.parseColor("#40465A"));
            }
            TextView textV = (TextView) v;
            textV.setBackground(getResources().getDrawable(R.drawable.bg_blue_line));
            textV.setTextColor(Color.parseColor("#488EFD"));
            findViewById(R.id.btn_finish).setEnabled(true);
            brand = brandName;
            type = textV.getText().toString();
            selectedView = textV;
          }
        });
        group.addView(textView);
      }
      scrollView.addView(group);
      container.addView(scrollView);
      // The scroll view itself is the page key, which isViewFromObject compares by identity and
      // destroyItem removes.
      return scrollView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  private void registerFinishReceiver() {
    // Registration errors are caught and printed, so onCreate still finishes setting up the
    // screen.
    try {
      finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          finish();
        }
      };
      registerReceiver(finishReceiver, new IntentFilter(FINISH_FEEDBACK_ACTION));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unregisterFinishReceiver() {
    // Any exception here, for example when registration never took place, is caught and printed,
    // so onDestroy still reaches super.onDestroy.
    try {
      unregisterReceiver(finishReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
