/*
 * Builds a background animation from an inflated layout of three rings and four dots, and loads
 * one Animation per view once, at construction. When the view is attached to a window the set
 * starts: ring1 and dot1 begin at once, and the others begin through delayed posts on their own
 * views. stopAnimations cancels those pending posts, clears every running animation and hides all
 * seven views, and nothing here makes them visible again.
 */
package cool.pang.running_router.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import cool.dong.router.R;

/**
 * 路由器测试界面动画
 */
public class TestRouterBgAnimation extends FrameLayout {
    /**
     * Looked up once by initViews, so each id must exist in the inflated layout, or later calls on
     * that field fail.
     */
    private View ring1, ring2, ring3;
    /**
     * These are three separate instances of the same ring animation, so each ring keeps its own
     * start time and progress.
     */
    private Animation ringAnim1, ringAnim2, ringAnim3;
    private View dot1, dot2, dot3, dot4;
    private Animation dotAnim1, dotAnim2, dotAnim3, dotAnim4;
    // The delayed starts posted by startAnimations, kept so stopAnimations can remove them.
    private Runnable ring2Start, ring3Start, dot2Start, dot3Start, dot4Start;

    /**
     * Built in code, the view inflates its rings and dots the same way as from a layout.
     */
    public TestRouterBgAnimation(@NonNull Context context) {
        this(context, null);
    }

    public TestRouterBgAnimation(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as the root adds the layout's views as children, which
        // initViews then finds by id.
        LayoutInflater.from(context).inflate(R.layout.testing_router_animation, this);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This runs on every attach, so a view that is removed and added again restarts the
        // sequence and posts a fresh set of delayed starts.
        startAnimations();
    }

    private void initViews() {
        // 初始化环形动画
        ring1 = findViewById(R.id.ring1);
        ring2 = findViewById(R.id.ring2);
        ring3 = findViewById(R.id.ring3);
        ringAnim1 = AnimationUtils.loadAnimation(getContext(), R.anim.r_anmation_ring);
        ringAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.r_anmation_ring);
        ringAnim3 = AnimationUtils.loadAnimation(getContext(), R.anim.r_anmation_ring);

        // 初始化点点动画
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);
        dotAnim1 = AnimationUtils.loadAnimation(getContext(), R.anim.animation_point1);
        dotAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.r_animation_point2);
        dotAnim3 = AnimationUtils.loadAnimation(getContext(), R.anim.r_animation_point3);
        dotAnim4 = AnimationUtils.loadAnimation(getContext(), R.anim.animation_point4);
    }

    /**
     * 开启动画
     */
    private void startAnimations() {
        ring1.startAnimation(ringAnim1);
        // Rings are staggered by thirds of the shared duration, so their cycles are a third apart:
        // for a 1500 ms animation, ring2 starts at 500 ms and ring3 at 1000 ms.
        ring2.postDelayed(ring2Start = new Runnable() {
            @Override
            public void run() {
                ring2.startAnimation(ringAnim2);
            }
        }, ringAnim2.getDuration()/3);
        ring3.postDelayed(ring3Start = new Runnable() {
            @Override
            public void run() {
                ring3.startAnimation(ringAnim3);
            }
        }, ringAnim3.getDuration()*2/3);

        dot1.startAnimation(dotAnim1);
        // The dots start in this order: dot1 at 0 ms, dot3 at 300 ms, dot4 at 500 ms and dot2 at
        // 700 ms.
        dot2.postDelayed(dot2Start = new Runnable() {
            @Override
            public void run() {
                dot2.startAnimation(dotAnim2);
            }
        }, 700);
        dot3.postDelayed(dot3Start = new Runnable() {
            @Override
            public void run() {
                dot3.startAnimation(dotAnim3);
            }
        }, 300);
        dot4.postDelayed(dot4Start = new Runnable() {
            @Override
            public void run() {
                dot4.startAnimation(dotAnim4);
            }
        }, 500);
    }

    /**
     * 结束动画
     */
    public void stopAnimations() {
        // Starts still pending from startAnimations are removed, so none begins after this.
        ring2.removeCallbacks(ring2Start);
        ring3.removeCallbacks(ring3Start);
        dot2.removeCallbacks(dot2Start);
        dot3.removeCallbacks(dot3Start);
        dot4.removeCallbacks(dot4Start);
        ring1.clearAnimation();
        ring2.clearAnimation();
        ring3.clearAnimation();
        dot1.clearAnimation();
        dot2.clearAnimation();
        dot3.clearAnimation();
        dot4.clearAnimation();

        // GONE takes the views out of layout as well as hiding them, and startAnimations does not
        // reset visibility, so a later attach animates views that stay hidden.
        ring1.setVisibility(GONE);
        ring2.setVisibility(GONE);
        ring3.setVisibility(GONE);
        dot1.setVisibility(GONE);
        dot2.setVisibility(GONE);
        dot3.setVisibility(GONE);
        dot4.setVisibility(GONE);
    }
}
