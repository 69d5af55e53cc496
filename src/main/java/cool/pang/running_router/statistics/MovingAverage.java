/*
 * Keeps a circular buffer of the last windowSize samples and a running sum, so each addSample
 * updates the average in constant time by swapping the oldest value for the new one. The first
 * sample fills the whole window with itself, so the average starts at that value instead of
 * ramping up from zero.
 */
package cool.pang.running_router.statistics;

/**
 * Calculates a moving average over a window of a fixed size.
 */

public class MovingAverage {

    private int capacity;
    private float[] window;
    private int count;
    private int index;
    private float average;
    private float windowSum;

    /**
     * @param windowSize The length of the averaging window.
     */
    public MovingAverage(int windowSize) {
        // windowSize must be at least 1; with 0 the first addSample indexes an empty array and
        // throws.
        window = new float[windowSize];
        count = 0;
        index = 0;
        average = 0.0F;
        windowSum = 0.0F;
        capacity = windowSize;
    }

    public float getAverage() {
        return average;
    }

    public long getCount() {
        return count;
    }

    /**
     * Runs only for the first sample after construction or reset, and both leave windowSum at zero
     * beforehand, so the sum equals length times value.
     */
    private void fillWindow(float value) {
        for (int i = 0; i < window.length; i++) {
            window[i] = value;
            windowSum += value;
        }
    }

    private int nextIndex(int index) {
        if (index + 1 >= window.length) {
            return 0;
        } else {
            return index + 1;
        }
    }

    public void addSample(float value) {
        if (count++ == 0) {
            fillWindow(value);
        }

        // With a window of 3 and a first sample of 6, the fill gives [6,6,6] with sum 18, the swap
        // keeps 18 and the average is 6; adding 3 next gives sum 15 and average 5.
        float prev = window[index];
        window[index] = value;
        windowSum -= prev;
        windowSum += value;
        average = windowSum / window.length;
        index = nextIndex(index);
    }

    /**
     * Clears the sum and window so the next sample refills the window; index and average keep
     * their old values until then.
     */
    public void reset() {
        count = 0;
        windowSum = 0.0F;
        window = null;
        window = new float[capacity];
    }

    public void addZeros(int num) {
        for (int i = 0; i < num; ++i) {
            addSample(0);
        }
    }
}
