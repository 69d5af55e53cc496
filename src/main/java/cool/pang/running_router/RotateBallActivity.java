/*
 * Plays a looping four-ball animation. onCreate starts one animation on each ball. A runnable on
 * the main-thread handler then moves ball1 alone through four animations and replays the four-ball
 * set, repeating until onDestroy removes it. animationStep is the only state carried between runs
 * and decides which phase each run performs.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cool.dong.router.R;

public class RotateBallActivity extends Activity {

    private ImageView ball1;
    private ImageView ball2;
    private ImageView ball3;
    private ImageView ball4;
    /**
     * Phase counter, 0 to 5: steps 0–3 start ball1's solo animations, step 4 adds nothing, and
     * step 5 replays the group and resets to 0.
     */
    private int animationStep = 0;
    Handler handler = new Handler();
    Runnable rotateRunnable = new Runnable() {

        @Override
        public void run() {
            if (animationStep == 0) {
                // 运动画1
                Animation animation_1 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation1);
                ball1.startAnimation(animation_1);
            } else if (animationStep == 1) {
                Animation animation_2 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation2);
                ball1.startAnimation(animation_2);
            } else if (animationStep == 2) {
                Animation animation_3 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation3);
                ball1.startAnimation(animation_3);
            } else if (animationStep == 3) {
                // Balls 2–4 are hidden only for ball1's last solo animation and become visible
                // again when the group replays.
                ball2.setVisibility(View.INVISIBLE);
                ball3.setVisibility(View.INVISIBLE);
                ball4.setVisibility(View.INVISIBLE);

                Animation animation_4 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation4);
                ball1.startAnimation(animation_4);
            }

            // At step 4 none of the branches above matched, so that run is a 250 ms pause. Steps
            // 0–4 each advance and re-post after 250 ms, and step 5 takes the else branch, so one
            // cycle lasts 5 × 250 + 500 = 1750 ms.
            if (animationStep <= 4) {
                animationStep++;
                handler.postDelayed(this, 250);
            } else {
                // These are the same four animations that onCreate starts, so each cycle ends by
                // replaying the opening group.
                Animation animation = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation);
                ball1.startAnimation(animation);

                Animation animation_5 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation5);
                ball2.startAnimation(animation_5);
                ball2.setVisibility(View.VISIBLE);

                Animation animation_6 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation6);
                ball3.startAnimation(animation_6);
                ball3.setVisibility(View.VISIBLE);

                Animation animation_7 = AnimationUtils.loadAnimation(RotateBallActivity.this, R.anim.animation7);
                ball4.startAnimation(animation_7);
                ball4.setVisibility(View.VISIBLE);

                animationStep = 0;
                // Self-scheduled until onDestroy removes it.
                handler.postDelayed(rotateRunnable, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.rotate_ball);
        ball1 = findViewById(R.id.imageView1);
        ball2 = findViewById(R.id.imageView2);
        ball3 = findViewById(R.id.imageView3);
        ball4 = findViewById(R.id.imageView4);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation);
        ball1.startAnimation(animation);

        Animation animation_5 = AnimationUtils.loadAnimation(this, R.anim.animation5);
        ball2.startAnimation(animation_5);

        Animation animation_6 = AnimationUtils.loadAnimation(this, R.anim.animation6);
        ball3.startAnimation(animation_6);

        Animation animation_7 = AnimationUtils.loadAnimation(this, R.anim.animation7);
        ball4.startAnimation(animation_7);

        // The 500 ms first delay matches the pause after each group replay, letting the opening
        // animations play before ball1's first solo step.
        handler.postDelayed(rotateRunnable, 500);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-re-posting runnable so it no longer runs against this activity's views
        // after destruction.
        handler.removeCallbacks(rotateRunnable);
        super.onDestroy();
    }

}
