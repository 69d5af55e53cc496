package cool.pang.running_router.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import cool.dong.router.R;

/**
 * The "checking Wi-Fi" animation of the start tab: WifiAnimation's three bars lighting one after
 * another while checking, a tick on success.
 */
public class CheckWifiAnimation extends FrameLayout {
    private final View[] bars;
    private final TextView successView;
    private boolean checking = false;
    private boolean success = false;

    public CheckWifiAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.wifi_animation, this);
        bars = new View[]{findViewById(R.id.loading_wifi1), findViewById(R.id.loading_wifi2),
                findViewById(R.id.loading_wifi3)};
        successView = new TextView(context);
        successView.setText("✓");
        successView.setTextSize(48);
        successView.setTextColor(0xFF2ECC71);
        successView.setGravity(Gravity.CENTER);
        successView.setVisibility(GONE);
        addView(successView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loops the bars until clearAnimation: 1, 1-2, 1-2-3, none, and again. Does nothing while
     * they already run or success is shown.
     */
    public void startChecking() {
        if (success || checking) {
            return;
        }
        checking = true;
        // One repeating animation per bar rather than WifiAnimation's chain of onAnimationEnd
        // calls, so clearAnimation can stop it.
        for (int i = 0; i < bars.length; i++) {
            final float lightAt = (i + 1) / 4.0F;
            AlphaAnimation step = new AlphaAnimation(0.0F, 1.0F);
            step.setDuration(1200L);
            step.setRepeatCount(Animation.INFINITE);
            step.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    return input < lightAt ? 0.0F : 1.0F;
                }
            });
            bars[i].startAnimation(step);
        }
    }

    public void showSuccess() {
        success = true;
        clearAnimation();
        for (View bar : bars) {
            bar.setVisibility(INVISIBLE);
        }
        successView.setVisibility(VISIBLE);
        ScaleAnimation pop = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        pop.setDuration(300L);
        successView.startAnimation(pop);
    }

    public void reset() {
        success = false;
        successView.clearAnimation();
        successView.setVisibility(GONE);
        for (View bar : bars) {
            bar.setVisibility(VISIBLE);
        }
        startChecking();
    }

    /**
     * Also stops the bars, which View.clearAnimation alone leaves running.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        checking = false;
        for (View bar : bars) {
            bar.clearAnimation();
        }
    }
}
