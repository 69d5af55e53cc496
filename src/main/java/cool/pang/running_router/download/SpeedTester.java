package cool.pang.running_router.download;

import android.util.Log;

import cool.pang.running_router.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SpeedTester {
    private float elapsedSeconds;

    private long elapsedMs;

    private String url;

    private Listener listener;

    public String getUrl(){
        return url;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public float getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void testSpeed(final String fileUrl, final String ip, final String status){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                elapsedMs = 0;

                // 开始计时
                long start = System.nanoTime();

                final String url = ensureHttp(ip);
                SpeedTester.this.url = fileUrl;

                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpClient client = new DefaultHttpClient();

                    httpGet.setHeader("Connection","Keep-Alive");


                    HttpParams httpParams = client.getParams();
                    // Both the connect and read timeouts are 2000 ms; a timeout surfaces as an
                    // exception and lands in the catch block.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
                    HttpConnectionParams.setSoTimeout(httpParams, 2000);

                    HttpResponse httpResponse = client.execute(httpGet);

                    if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                        Logger.verbose("openUrlSpeedTest","a");
                        if(listener!=null)
                            listener.onResult(false);
                        throw new Exception("");
                    }else{
                        Logger.verbose("openUrlSpeedTest","b");
                        // 已成功连接

                        // 结束计时
                        elapsedMs = System.nanoTime() - start;
                        // Nanoseconds are truncated to whole milliseconds and then divided as a
                        // float: 1,234,567,890 ns gives 1234 ms and 1.234 s.
                        elapsedMs = elapsedMs/1000/1000;
                        elapsedSeconds = elapsedMs;
                        elapsedSeconds = elapsedSeconds / 1000.0f;

                        if(listener!=null)
                            listener.onResult(true);
                        return;
                    }

                }catch (Exception e){
                    Logger.verbose("openUrlSpeedTest","c");
                    if(listener!=null)
                        listener.onResult(false);
                    e.printStackTrace();
                    Log.d("emessage", String.valueOf(e.getMessage()));
                    return;
                }
            }
        });

        thread.start();
    }

    public String ensureHttp(String str){
        if(!str.contains("http://"))
            return "http://"+str;
        else
            return str;
    }

    public static interface Listener{
        void onResult(boolean success);
    }

    /**
     * The worker reads this field only when the request finishes, so a listener set shortly after
     * testSpeed can still receive the result; with null, results are not reported.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }
}
