/*
 * Builds each statistic from its own freshly made sample list and checks the returned figure with
 * worked numbers. Some tests also build more instances afterwards, to show that an earlier result
 * does not change.
 */
package cool.pang.running_router.statistics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.junit.Test;

/** The RTT figures the ping jobs report: each computation sees only the samples it is given. */
public class StatisticsTest {

    /**
     * Copies the values into a new mutable ArrayList, so no two constructions share a list.
     */
    private static ArrayList<Float> samples(Float... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void trimmedMeanDropsHighestAndLowestAndForgetsEarlierRuns() {
        // {1,2,3,10} loses 1 and 10 and averages 2 and 3 to get 2.5; {4,4,4} keeps one 4; two
        // samples leave nothing, and the expected result is -1.
        assertEquals(2.5f, new TrimmedMean(samples(1f, 2f, 3f, 10f)).trimmedMean(), 1e-6);
        assertEquals(4f, new TrimmedMean(samples(4f, 4f, 4f)).trimmedMean(), 1e-6);
        assertEquals(-1f, new TrimmedMean(samples(4f, 5f)).trimmedMean(), 1e-6);
    }

    @Test
    public void spreadIsTheTruncatedFifthRootOfTheVarianceOfOneRunOnly() {
        // variance of {0, 64} is 1024, whose fifth root is 4
        assertEquals(4f, new VarianceStat(samples(0f, 64f)).computeSpread(), 1e-6);
        // Equal samples have zero variance, so the spread is 0.
        assertEquals(0f, new VarianceStat(samples(7f, 7f, 7f)).computeSpread(), 1e-6);
    }

    @Test
    public void stdDeviationIsTheSquareRootOfTheVariance() {
        Stack<Float> stack = new Stack<>();
        stack.addAll(Arrays.asList(2f, 4f, 4f, 4f, 5f, 5f, 7f, 9f));
        // Mean 5, squared deviations summing to 32, divided by n=8 gives 4, whose square root is
        // 2; this is the population form, not n-1.
        assertEquals(2f, new StdDeviation(stack).computeStdDev(), 1e-6);
    }

    @Test
    public void movingAverageStartsFromTheFirstSampleAndSlides() {
        MovingAverage average = new MovingAverage(4);
        average.addSample(-60f);
        assertEquals(-60f, average.getAverage(), 1e-6);
        average.addSample(-40f);
        // -55 means the window of 4 started full of the first sample: (-60*3 - 40) / 4 = -55, not
        // the -50 of the two samples alone.
        assertEquals(-55f, average.getAverage(), 1e-6);
        // Four zeros push every earlier sample out of the window of 4.
        average.addZeros(4);
        assertEquals(0f, average.getAverage(), 1e-6);
    }

    @Test
    public void eachComputationKeepsItsOwnSamplesWhenAnotherIsBuilt() {
        TrimmedMean mean = new TrimmedMean(samples(1f, 2f, 3f, 10f));
        VarianceStat spread = new VarianceStat(samples(0f, 64f));
        Stack<Float> stack = new Stack<>();
        stack.addAll(Arrays.asList(2f, 4f, 4f, 4f, 5f, 5f, 7f, 9f));
        StdDeviation deviation = new StdDeviation(stack);
        // These later instances use different samples, and the asserts below check that the first
        // three are untouched.
        new TrimmedMean(samples(100f, 100f, 100f));
        new VarianceStat(samples(7f, 7f, 7f));
        new StdDeviation(new Stack<Float>());
        assertEquals(2.5f, mean.trimmedMean(), 1e-6);
        assertEquals(4f, spread.computeSpread(), 1e-6);
        assertEquals(2f, deviation.computeStdDev(), 1e-6);
        // a run whose pings were all lost has no spread, whatever the run before it had
        assertEquals(0f, new VarianceStat(samples()).computeSpread(), 1e-6);
    }

    @Test
    public void stdDeviationKeepsItsFraction() {
        Stack<Float> stack = new Stack<>();
        stack.addAll(Arrays.asList(1f, 2f));
        // {1,2}: mean 1.5, each squared deviation 0.25, variance 0.25, root 0.5, so integer
        // arithmetic anywhere would give 0.
        assertEquals(0.5f, new StdDeviation(stack).computeStdDev(), 1e-6);
    }
}
