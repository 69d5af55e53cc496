package cool.pang.running_router.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//http 访问网站
public class PortalDetector {

    public String url;
    /**
     * Written only by detectPortal; callers read it directly after that call returns.
     */
    public boolean needsLogin = false;

    public PortalDetector(String host) {
        this.url = "http://" + host;
    }

    public void detectPortal() {
        try {
            HttpGet get = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();

            get.setHeader("Connection", "Keep-Alive");
            HttpResponse response = client.execute(get);

            String str = readStream(response.getEntity().getContent());
            // The body is matched as a plain substring, so any page containing that path counts as
            // not needing a login.
            if (str.contains("/cgi-bin/luci/mobile")) {
                needsLogin = false;
            } else {
                needsLogin = true;
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("emessage", String.valueOf(ex.getMessage()));
        }
    }


    /**
     * Reads the whole stream line by line and closes it in every case; an IOException partway
     * through returns the text read so far.
     */
    public String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "/n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
