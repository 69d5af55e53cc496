/*
 * Shows a waiting screen with a rotating image and two expanding ring animations, then opens
 * BackToBackActivity after about ten seconds. A two-second tick counter drives the hand-off, while
 * two 20 ms loops drive the rings; onResume starts the loops and onPause stops them.
 * DetectionDataService is stopped as the screen opens.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cool.dong.router.R;
import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.widget.CircleScaleView;

public class StayHereTestActivity extends BaseActivity {
    private SignalReceiver signalReceiver;
    private ImageView rotateView;
    private CircleScaleView scaleView1;
    private CircleScaleView scaleView2;
    private Handler scaleHandler1;
    private Runnable scaleRunnable1;
    private Handler scaleHandler2;
    private Runnable scaleRunnable2;
    /**
     * Starting ring values; startAnimations restores them on every resume.
     */
    private int radius1 = 110;
    private float thickness1 = 10F;
    private int alpha1 = 185;
    private int radius2 = 110;
    private float thickness2 = 10F;
    private int alpha2 = 185;
    /**
     * Counts two-second ticks; once it reaches 4, the next tick leaves the screen.
     */
    private int elapsedTicks = 0;
    /**
     * Keeps BackToBackActivity from being started twice.
     */
    private boolean finished = false;
    Handler tickHandler = new Handler();
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run is at 2 s and raises the count to 1; runs at 4, 6 and 8 s bring it to
            // 4, so the run at 10 s leaves the screen.
            if (elapsedTicks == 4) {
                tickHandler.removeCallbacks(tickRunnable);
                if (!finished) {
                    startActivity(new Intent(StayHereTestActivity.this, BackToBackActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();

                    finished = !finished;
                }
                return;
            }
            elapsedTicks++;
            tickHandler.postDelayed(this, 2000L);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stopService(new Intent(this, DetectionDataService.class));

        setContentView(R.layout.stay_here);
        tickHandler.postDelayed(tickRunnable, 2000L);

        rotateView = findViewById(R.id.stay_here_rotate_view);
        scaleView1 = findViewById(R.id.stay_here_scale_view1);
        scaleView2 = findViewById(R.id.stay_here_scale_view2);

    }

    private void startAnimations() {
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.stay_here_roate);

        rotateView.startAnimation(mAnimation);
        scaleView1.clearAnimation();
        scaleView2.clearAnimation();
        radius1 = 110;
        thickness1 = 10F;
        alpha1 = 185;
        radius2 = 110;
        thickness2 = 10F;
        alpha2 = 185;

        scaleHandler1 = new Handler();
        scaleRunnable1 = new Runnable() {
            public void run() {
                // Each 20 ms step grows the radius by 2; every fifth step, when the radius is a
                // multiple of 10, the ring thins by 0.5 and fades by 8. From 110 and 10F, the 21st
                // drop comes at radius 320 and takes thickness to -0.5 (alpha 17), which resets
                // all three values, so one cycle is 105 steps, about 2.1 s.
                radius1 = radius1 + 2;
                if (radius1 % 10 == 0) {
                    thickness1 -= 0.5F;
                    alpha1 -= 8;
                }
                if (thickness1 < 0) {
                    thickness1 = 10F;
                    radius1 = 110;
                    alpha1 = 185;
                }

                scaleView1.setiAlpha(alpha1);
                scaleView1.setRadius(radius1);
                scaleView1.setThickness(thickness1);

                scaleHandler1.postDelayed(this, 20);
            }
        };
        scaleHandler1.postDelayed(scaleRunnable1, 5);

        scaleHandler2 = new Handler();
        scaleRunnable2 = new Runnable() {
            public void run() {
                radius2 = radius2 + 2;

                if (radius2 % 10 == 0) {
                    thickness2 -= 0.5F;
                    alpha2 -= 8;
                }

                if (thickness2 < 0) {
                    thickness2 = 10F;
                    radius2 = 110;
                    alpha2 = 185;
                }
                scaleView2.setiAlpha(alpha2);
                scaleView2.setRadius(radius2);
                scaleView2.setThickness(thickness2);

                scaleHandler2.postDelayed(this, 20);
            }
        };
        // The second ring starts 1.8 s after the first, so the two rings stay out of step.
        scaleHandler2.postDelayed(scaleRunnable2, 1800);
    }

    @Override
    protected void onResume() {
        startAnimations();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both loops repost themselves, so they have to be removed here or they keep running while
        // paused; startAnimations starts them again.
        scaleHandler1.removeCallbacks(scaleRunnable1);
        scaleHandler2.removeCallbacks(scaleRunnable2);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending tick so BackToBackActivity is not started after this activity is
        // destroyed.
        tickHandler.removeCallbacks(tickRunnable);
        if (signalReceiver != null) {
            unregisterReceiver(signalReceiver);
        }
        super.onDestroy();
    }
}
