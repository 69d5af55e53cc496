/*
 * Runs the system ping binary and parses its text into this object's fields: min/avg/max/mdev
 * round-trip times, packet counts, loss percent, elapsed time and each reply's time= value. ping
 * blocks the caller and returns success, while pingInBackground repeats the same steps on a new
 * thread and reports through the PingListener. Getters then read the last parsed values, and the
 * sample list feeds the trimmed mean, the spread and the shared AppState map. Each field is
 * overwritten only when its pattern matches, so values from an earlier run can remain after a run
 * whose output lacks that line.
 */
package cool.pang.running_router.network;

import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.statistics.TrimmedMean;
import cool.pang.running_router.statistics.VarianceStat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//执行Ping命令
public class PingTester {
    /**
     * May be null, in which case pingInBackground makes no callback; when set, it is called on the
     * worker thread.
     */
    private PingListener listener;
    private String output = "";
    private int transmitted = 0;
    private int received;
    private int lossPercent;
    private int timeMs;
    /**
     * One entry per reply line's time= value, in output order; each run clears it before
     * refilling.
     */
    private ArrayList<Float> rttSamples = new ArrayList<>();
    private Map<String, Float> extras = new HashMap<>();
    /**
     * Boxed floats start at 0 and read 0 until a summary line has been parsed.
     */
    private Float minRtt = 0.0F;
    private Float avgRtt = 0.0F;
    private Float maxRtt = 0.0F;
    private Float mdevRtt = 0.0F;
    private Float lastRtt = 0.0F;

    public boolean ping(String host, int count, int packSize) {
        try {

            rttSamples.clear();
            // isHostArgument rejects text starting with '-', so the host cannot be taken as a ping
            // option.
            if (!isHostArgument(host)) {
                output = "failed";
                return false;
            }
            // pingCommand builds the argument array, taking the binary path from the ping.path
            // system property with /system/bin/ping as the default.
            Process process = Runtime.getRuntime().exec(pingCommand(host, count, packSize));
            // The exit status is checked before any output is read; a nonzero status is treated as
            // failure and the output is not parsed.
            if (process.waitFor() != 0) {
                process.destroy();
                output = "failed";
                return false;
            }
            BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String str = new String();
            output = "";
            while ((str = buf.readLine()) != null)
                output += str + "\n";
            process.destroy();

            // On a line like "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms" the outer match isolates
            // the numbers and the inner pattern, which needs a dot, picks them in order: 1.2 to
            // min, 3.4 to avg, 5.6 to max, 0.7 to mdev.
            Matcher matcher = Pattern.compile("min/avg/max/mdev\\s*=\\s*\\d*\\.\\d*/\\d*\\.\\d*/\\d*\\.\\d*/\\d*\\.\\d*\\s*ms").matcher(output);
            if (matcher.find()) {
                Matcher number_matcher = Pattern.compile("\\d*\\.\\d*").matcher(matcher.group());
                int num = 0;
                while (number_matcher.find()) {
                    Logger.verbose("ddd", number_matcher.group());
                    if (num == 0) {
                        minRtt = Float.parseFloat(number_matcher.group());
                    } else if (num == 1) {
                        avgRtt = Float.parseFloat(number_matcher.group());
                    } else if (num == 2) {
                        maxRtt = Float.parseFloat(number_matcher.group());
                    } else if (num == 3) {
                        mdevRtt = Float.parseFloat(number_matcher.group());
                    }
                    num++;
                }
            }
            // For "4 packets transmitted, 4 received, 0% packet loss, time 3004ms" the groups give
            // 4, 4, 0 and 3004; if the line does not match, the four fields keep their previous
            // values.
            matcher = Pattern.compile("(\\d*)\\s*packets\\s*transmitted,\\s*(\\d*)\\s*received,\\s*(\\d*)\\%\\s*packet\\s*loss,\\s*time\\s*(\\d*)ms").matcher(output);
            if (matcher.find()) {
                transmitted = Integer.parseInt(matcher.group(1));
                received = Integer.parseInt(matcher.group(2));
                lossPercent = Integer.parseInt(matcher.group(3));
                timeMs = Integer.parseInt(matcher.group(4));
            }

            // Each reply's "time=0.95 ms" adds 0.95 to the samples; the summary's "time 3004ms"
            // has no '=' and is not picked up.
            matcher = Pattern.compile("time=(\\d*\\.*\\d*)\\s*ms").matcher(output);
            Logger.debug("PingUtl", "lenth=" + packSize + " sum=" + output);
            while (matcher.find()) {
                rttSamples.add(Float.parseFloat(matcher.group(1)));
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Does the same steps as ping on a fresh thread for each call and reports through the listener
     * instead of a return value. Fields should be read after onPingFinished, and since runs on one
     * instance share fields, a new run should start only after the previous one has finished.
     */
    public void pingInBackground(final String host, final int count, final int packSize) {
        new Thread() {

            @Override
            public void run() {
                try {

                    if (!isHostArgument(host)) {
                        output = "failed";
                        if (null != listener) {
                            listener.onPingFinished(false);
                        }
                        return;
                    }
                    Process process = Runtime.getRuntime().exec(pingCommand(host, count, packSize));
                    if (process.waitFor() != 0) {
                        process.destroy();
                        output = "failed";
                        if (null != listener) {
                            listener.onPingFinished(false);
                        }
                        return;
                    }
                    BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String str = new String();
                    output = "";
                    while ((str = buf.readLine()) != null)
                        output += str + "\n";
                    process.destroy();

                    Matcher matcher = Pattern.compile("min/avg/max/mdev\\s*=\\s*\\d*\\.\\d*/\\d*\\.\\d*/\\d*\\.\\d*/\\d*\\.\\d*\\s*ms").matcher(output);
                    if (matcher.find()) {
                        Matcher number_matcher = Pattern.compile("\\d*\\.\\d*").matcher(matcher.group());
                        int num = 0;
                        while (number_matcher.find()) {
                            Logger.verbose("ddd", number_matcher.group());
                            if (num == 0) {
                                minRtt = Float.parseFloat(number_matcher.group());
                            } else if (num == 1) {
                                avgRtt = Float.parseFloat(number_matcher.group());
                            } else if (num == 2) {
                                maxRtt = Float.parseFloat(number_matcher.group());
                            } else if (num == 3) {
                                mdevRtt = Float.parseFloat(number_matcher.group());
                            }
                            num++;
                        }
                    }
                    matcher = Pattern.compile("(\\d*)\\s*packets\\s*transmitted,\\s*(\\d*)\\s*received,\\s*(\\d*)\\%\\s*packet\\s*loss,\\s*time\\s*(\\d*)ms").matcher(output);
                    if (matcher.find()) {
                        transmitted = Integer.parseInt(matcher.group(1));
                        received = Integer.parseInt(matcher.group(2));
                        lossPercent = Integer.parseInt(matcher.group(3));
                        timeMs = Integer.parseInt(matcher.group(4));
                    }

                    matcher = Pattern.compile("time=(\\d*\\.*\\d*)\\s*ms").matcher(output);
                    // Samples are cleared here, just before refilling, not at the start as ping
                    // does, so a run that fails earlier leaves the previous samples in place.
                    rttSamples.clear();
                    while (matcher.find()) {
                        rttSamples.add(Float.parseFloat(matcher.group(1)));
                    }

                    if (null != listener) {
                        listener.onPingFinished(true);
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only after an exception, so failures thrown inside the run are also
                // reported to the listener.
                if (null != listener) {
                    listener.onPingFinished(false);
                }
            } // run()
        }.start();

    }

    /**
     * True for null or any text not starting with '-'; only option-like strings are rejected.
     */
    private static boolean isHostArgument(String host) {
        return host == null || !host.startsWith("-");
    }

    private static String[] pingCommand(String host, int count, int packSize) {
        // Gives for example [/system/bin/ping, -c, 4, -s, 56, host], where -c is the packet count
        // and -s the payload size in bytes.
        return new String[]{System.getProperty("ping.path", "/system/bin/ping"), "-c", String.valueOf(count), "-s", String.valueOf(packSize),
                String.valueOf(host)};
    }

    public PingTester.PingListener getListener() {
        return listener;
    }

    public void setListener(PingTester.PingListener listener) {
        this.listener = listener;
    }

    public String getOutput() {
        return output;
    }

    public Float getMinRtt() {
        return minRtt;
    }

    public Float getAvgRtt() {
        return avgRtt;
    }

    public Float getMaxRtt() {
        return maxRtt;
    }

    public Float getMdevRtt() {
        return mdevRtt;
    }

    public int getTransmitted() {
        return transmitted;
    }

    public int getReceived() {
        return received;
    }

    public int getLossPercent() {
        return lossPercent;
    }

    public int getTimeMs() {
        return timeMs;
    }

    /**
     * Delegates to TrimmedMean over a copy of the samples; the result is -1 when fewer than three
     * samples exist.
     */
    public float getTrimmedMeanRtt() {
        TrimmedMean trimmedMean = new TrimmedMean(rttSamples);
        float result = trimmedMean.trimmedMean();
        return result;
    }

    /**
     * Delegates to VarianceStat, whose result is the variance's fifth root truncated to a whole
     * number, not the raw variance.
     */
    public float getVarianceRtt() {
        VarianceStat varianceStat = new VarianceStat(rttSamples);
        float result = varianceStat.computeSpread();
        return result;
    }

    /**
     * Returns the live list, which the next run clears and refills.
     */
    public ArrayList<Float> getRttSamples() {
        return rttSamples;
    }

    /**
     * Appends each sample to AppState.rttSamples under the map's current size as its key, so when
     * the map starts empty the keys run "0", "1", and so on, and repeated calls keep adding
     * entries.
     */
    public void exportToMap() {
        for (int i = 0; i < rttSamples.size(); i++) {
            AppState.rttSamples.put(AppState.rttSamples.size() + "", rttSamples.get(i) + "");
        }
    }

    public interface PingListener {
        public void onPingFinished(boolean success);
    }
}
