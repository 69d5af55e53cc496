/*
 * Copies the samples and computes their population variance, then reduces it to its fifth root
 * truncated toward zero and returns that as a float.
 */
package cool.pang.running_router.statistics;

import android.annotation.SuppressLint;

import cool.pang.running_router.util.Logger;

import java.util.ArrayList;

public class VarianceStat {
    private ArrayList<Float> samples = new ArrayList<>();
    private float sum = 0;
    private int count = 0;
    private float spread = 0;

    public VarianceStat(ArrayList<Float> samples) {
        this.samples.clear();
        this.samples.addAll(samples);
    }

    @SuppressLint("NewApi")
    public float computeSpread() {
        sum = 0;
        for (int i = 0; i < samples.size(); i++) {
            sum = sum + samples.get(i);
        }
        // Empty input makes this 0/0; the size check skips its use, so spread keeps its earlier
        // value, 0 on a new object.
        float mean = sum / samples.size();
        if(samples.size() != 0)
        {
            float sum_deviation = 0.0f;
            for (int i = 0; i < samples.size(); i++) {
                sum_deviation = sum_deviation + (samples.get(i) - mean) * (samples.get(i) - mean);
            }
            // Divides by n: for 1 and 3 the mean is 2 and the variance is (1+1)/2=1, whose fifth
            // root is 1; a variance of 40 has a fifth root of about 2.09, which truncates to 2.
            spread = sum_deviation / (samples.size());
        }
        // fifth root of the variance, truncated to an integer
        spread = (int) Math.pow(spread, 1 / 5.0);
        Logger.verbose("std", spread + "");
        return spread;
    }

}
