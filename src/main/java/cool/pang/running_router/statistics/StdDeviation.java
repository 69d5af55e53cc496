/*
 * Copies a stack of samples and returns their population standard deviation: the mean, then the
 * average squared deviation divided by n, then its square root.
 */
package cool.pang.running_router.statistics;

import android.annotation.SuppressLint;

import cool.pang.running_router.util.Logger;

import java.util.ArrayList;
import java.util.Stack;

public class StdDeviation {
    private ArrayList<Float> samples = new ArrayList<Float>();
    private float sum = 0;
    private float result = 0;

    public StdDeviation(Stack<Float> samples) {
        this.samples.clear();
        this.samples.addAll(samples);
    }

    @SuppressLint("NewApi")
    public float computeStdDev() {
        sum=0;
        for (int i = 0; i < samples.size(); i++) {
            sum = sum + samples.get(i);
        }
        // An empty list makes this 0/0, a NaN that the size check below keeps from being used, so
        // result stays at its earlier value, 0 on a new object.
        float mean = sum / samples.size();
        //不作处理表示数组为空
        if(samples.size() != 0)
        {
            float sum_deviation = 0.0f;
            for (int i = 0; i < samples.size(); i++) {
                sum_deviation = sum_deviation + (samples.get(i) - mean) * (samples.get(i) - mean);
            }
            // Divides by n, not n-1: samples 2, 4 and 6 have mean 4, squared deviations 4+0+4=8,
            // and 8/3≈2.667, whose square root is about 1.633.
            result = sum_deviation / samples.size();
        }
        result=(float)Math.pow(result,1/2.0);
        Logger.verbose("std",result+"");
        return result;
    }
}
