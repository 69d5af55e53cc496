/*
 * Sends one GET with a keep-alive header to a URL and returns true only for a 200 response; any
 * other status, or any network failure, is logged and gives false.
 */
package cool.pang.running_router.network;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//检查GET请求是否返回200
public class HttpProbe {
    public boolean isReachable(String url, String host) {
        try {
            HttpGet get = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();

            get.setHeader("Connection", "Keep-Alive");
            HttpResponse response = client.execute(get);

// current response status
            int status =
                    response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // Throwing here sends non-200 answers down the same false path as network errors.
                throw new Exception("");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("emessage", String.valueOf(ex.getMessage()));
            return false;
        }
    }
}
