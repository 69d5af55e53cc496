package cool.pang.running_router.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cool.pang.running_router.net.RouterScoreReq;
import cool.pang.running_router.util.DensityUtil;

/**
 * Scrolling list of the score's groups (hardware, Wi-Fi, special, system, comment): each group's
 * score, then one row per item with its text and its points. Without data the list is empty.
 */
public class DetailParamsView extends ScrollView {
    private final LinearLayout content;
    private int savedHeight;
    private int savedScrollY;
    private boolean savedScrollBar;

    public DetailParamsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtil.dip2px(context, 15);
        content.setPadding(padding, 0, padding, padding);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Opaque, so the share picture has the same background as the screen.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Groups or items the server left out (null) are skipped.
     */
    public void setData(RouterScoreReq.Score score) {
        content.removeAllViews();
        if (score == null) {
            return;
        }
        if (score.hardware != null) {
            addGroup("硬件配置", score.hardware.score, score.hardware.cpu, score.hardware.ram_size,
                    score.hardware.flash_size, score.hardware.usb, score.hardware.antenna,
                    score.hardware.wifirate, score.hardware.portnum);
        }
        if (score.wifi != null) {
            addGroup("无线性能", score.wifi.score, score.wifi.wifiwlrate, score.wifi.wifisafe,
                    score.wifi.wifitime, score.wifi.wifinature);
        }
        if (score.special != null) {
            addGroup("特色功能", score.special.score, score.special.liukong, score.special.store,
                    score.special.safe);
        }
        if (score.system != null) {
            addGroup("系统软件", score.system.score, score.system.os, score.system.yiyong);
        }
        if (score.comment != null) {
            addGroup("用户口碑", score.comment.score, score.comment.commentnums,
                    score.comment.goodcommentrate);
        }
    }

    private void addGroup(String name, String score, RouterScoreReq.ItemInfo... items) {
        content.addView(createRow(name, score == null ? "" : score + "分", 15, Color.parseColor("#17143C"),
                DensityUtil.dip2px(getContext(), 15)));
        for (RouterScoreReq.ItemInfo item : items) {
            if (item != null) {
                content.addView(createRow(item.info, item.amount + "分", 13, Color.parseColor("#4F566D"),
                        DensityUtil.dip2px(getContext(), 6)));
            }
        }
    }

    /**
     * One line: the text on the left, the points on the right.
     */
    private LinearLayout createRow(String text, String points, int textSize, int textColor, int topMargin) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        row.addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        TextView pointsView = new TextView(getContext());
        pointsView.setText(points);
        pointsView.setTextSize(textSize);
        pointsView.setTextColor(Color.parseColor("#488EFD"));
        row.addView(pointsView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Lays the view out at the full height of its list, scrolled to the top, so a capture of the
     * view holds every row. afterCapture puts back the height and scroll position.
     */
    public void beforeCapture() {
        savedHeight = getHeight();
        savedScrollY = getScrollY();
        savedScrollBar = isVerticalScrollBarEnabled();
        setVerticalScrollBarEnabled(false);
        scrollTo(0, 0);
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(getLeft(), getTop(), getRight(), getTop() + getMeasuredHeight());
    }

    public void afterCapture() {
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(savedHeight, MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getTop() + savedHeight);
        scrollTo(0, savedScrollY);
        setVerticalScrollBarEnabled(savedScrollBar);
    }
}
