/*
 * Averages the samples after dropping one largest and one smallest value; with fewer than three
 * samples it returns -1 instead.
 */
package cool.pang.running_router.statistics;

import android.annotation.SuppressLint;

import java.util.ArrayList;

public class TrimmedMean {
    private ArrayList<Float> samples = new ArrayList<Float>();
    private float sum = 0;
    private int count = 0;

    public TrimmedMean(ArrayList<Float> samples) {
        this.samples.clear();
        this.samples.addAll(samples);
    }

    @SuppressLint("NewApi")
    public float trimmedMean() {
        float result;
        if(samples.size()-2>0)
        {
            float max = 0;
            float min = 10000;
            sum = 0;
            for (int i = 0; i < samples.size(); i++) {
                sum = sum + samples.get(i);
                max=samples.get(i)>max? samples.get(i):max;
                min=samples.get(i)<min? samples.get(i):min;
            }
            // For 3, 5, 100 and 4 the sum is 112, removing 100 and 3 leaves 9, and dividing by 2
            // gives 4.5; only one copy of a repeated max or min is removed.
            sum=sum-max-min;
            result=sum / (samples.size() - 2);
        }
        else
        {
            result=-1;
        }
        return result;
    }

}
