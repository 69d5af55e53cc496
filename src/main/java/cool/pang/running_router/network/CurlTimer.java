/*
 * Runs the curl binary against one host and returns what it prints. Because the body goes to
 * /dev/null and -w prints only the total time, that output is the transfer time in seconds. The
 * output is read to the end before waiting for the process, and any failure gives an empty string.
 */
package cool.pang.running_router.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

//执行curl命令
public class CurlTimer {
    public static final String CURL_COMMAND = "curl -o /dev/null -s -w  %{time_total} ";
    private int counter;
    private double ratio;

    public static String fetchCurlTime(String host) {
        String res = "";
        try {
            // Passing the host as its own argument after --url keeps it from being split or read
            // as an option; String.valueOf turns a null host into the text "null".
            Process process = new ProcessBuilder("curl", "-o", "/dev/null", "-s", "-w", "%{time_total}",
                    "--url", String.valueOf(host)).start();
            res = readOutput(process);
            Log.d("curlTime", "host=" + host + " res=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String readOutput(Process process) throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(process.getInputStream());
        try {
            char[] buffer = new char[256];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        // Waiting only after the stream reaches end-of-file keeps curl from blocking on a full
        // output pipe; the exit status is not checked.
        process.waitFor();
        return sb.toString();
    }

}
