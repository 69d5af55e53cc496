/*
 * Loops three views through the same animation resource, one after another. Each Animation's end
 * listener starts the next view's animation, and the third one restarts the first, so the chain
 * keeps going until the views are detached or their animations are cleared. Fill-after keeps each
 * view in its end state while the others play. The chain starts as soon as the attribute
 * constructor inflates the layout, not on attach.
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

public class WifiAnimation extends FrameLayout {
    private View wifi1, wifi2, wifi3;
    /**
     * The first three are separate instances of one resource, so each can carry its own listener
     * and timing.
     */
    private Animation wifiAnim1, wifiAnim2, wifiAnim3, wifiAnim4;

    public WifiAnimation(@NonNull Context context) {
        super(context);
    }

    public WifiAnimation(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.wifi_animation, this);
        initViews();
    }

    private void initViews() {
        wifi1 = findViewById(R.id.loading_wifi1);
        wifi2 = findViewById(R.id.loading_wifi2);
        wifi3 = findViewById(R.id.loading_wifi3);
        wifiAnim1 = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_wifi1_animation);
        wifiAnim1.setFillAfter(true);
        // setAnimation only binds the animation to wifi1; startAnimationChain then starts it
        // explicitly.
        wifi1.setAnimation(wifiAnim1);

        wifiAnim2 = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_wifi1_animation);
        wifiAnim2.setFillAfter(true);

        wifiAnim3 = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_wifi1_animation);
        wifiAnim3.setFillAfter(true);
        startAnimationChain();
    }

    private void startAnimationChain() {
        // The listeners must be set before wifi1 starts below, or the first end event would not
        // reach the chain.
        wifiAnim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                wifi2.startAnimation(wifiAnim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        wifiAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                wifi3.startAnimation(wifiAnim3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        wifiAnim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting wifi1 here closes the loop, and the other two views keep their filled
                // end state until their turn comes again.
                wifi1.startAnimation(wifiAnim1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        wifi1.startAnimation(wifiAnim1);
    }
}
