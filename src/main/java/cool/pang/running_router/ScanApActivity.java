package cool.pang.running_router;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;

public class ScanApActivity extends Activity {

    /**
     * signal quality result view (good, fair, weak)
     */
    private TextView qualityText;

    /**
     * signal strength
     */
    private TextView signalText;

    /**
     * signal sweep line view
     */
    private ImageView radarImage;

    /**
     * wifi utility
     */
    private WifiInfoCollector wifiScanner;

    /**
     * last rotation angle
     */
    private int lastAngle = 0;

    /**
     * step derived from the current signal level
     */
    private int sweepStep = 5;

    /**
     * counter compared against the sweep step
     */
    private int counter = 0;

    /**
     * handler that schedules the scan job
     */
    private Handler handler = new Handler();

    /**
     * repeating scan job
     */
    private Runnable scanRunnable = new Runnable() {

        // Runs every 300ms, posting itself again each time. It turns the signal level into a sweep
        // angle: for example, a level of -60 gives 120 - 180 = -60.
        public void run() {
            int level = wifiScanner.getLevel();
            int angle = 120 + level * 3;
            // Pivots at the horizontal centre and 90% of the image height. Each run starts from
            // the previous angle, so the sweep carries on from where it stopped.
            RotateAnimation anim = new RotateAnimation(lastAngle, angle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.90f);

            // rotate at a constant speed
            anim.setInterpolator(new LinearInterpolator());
            // always loop the sweep line
            anim.setRepeatCount(Animation.INFINITE);
            // the rotating period: 0.3 second
            anim.setDuration(300);
            radarImage.startAnimation(anim);

            lastAngle = angle;
            // display the computed value
            signalText.setText("信号强度：" + angle);

            // rate the signal quality
            if (angle > -20) {
                qualityText.setText("优");
            } else if (angle > -40 && angle <= -20) {
                qualityText.setText("良");
            } else {
                qualityText.setText("差");
            }

            handler.postDelayed(this, 300);

            // step derived from the current signal level
            sweepStep = -wifiScanner.getLevel() / 13;
            if (sweepStep == counter) {
                if (sweepStep > counter) {
                } else {
                    counter = 0;
                }
            } else {
            }
            counter++;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.scan_ap);
        radarImage = findViewById(R.id.imageView2);
        signalText = findViewById(R.id.textView1);
        qualityText = findViewById(R.id.textView2);

        wifiScanner = new WifiInfoCollector(ScanApActivity.this);
        // The collector refreshes its own reading every 1000ms, so this job, which runs every
        // 300ms, can read the same level more than once.
        wifiScanner.setAutoRefresh(true, 1000);

        handler.postDelayed(scanRunnable, 300);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        handler.removeCallbacks(scanRunnable);
        wifiScanner.setAutoRefresh(false, 1000);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
