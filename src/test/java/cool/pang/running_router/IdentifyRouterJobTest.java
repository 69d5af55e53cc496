/*
 * Drives the start tab of MainActivity against a simulated router and cloud service on loopback,
 * and checks how the app finds the router's model. Each test first calls startRouter, which writes
 * the cloud URL, SSDP address and router HTTP port into system properties, and then calls
 * startApp. The properties must be set before the activity is built, because the app reads them.
 * Tests then wait with AppHost.runUntil for a layout or an AppState field to change. tearDown
 * stops both servers and restores the three properties.
 */
package cool.pang.running_router;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;
import standin.cloud.CloudService;
import standin.host.AppHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;
import standin.router.RouterDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start tab identifies the router the simulated phone is on (Wi-Fi on, gateway 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class IdentifyRouterJobTest {
    /**
     * router and cloud are assigned only in startRouter, and tearDown stops both without a null
     * check, so every test here calls startRouter before anything else.
     */
    private RouterDevice router;
    private CloudService cloud;
    private MainActivity activity;

    @Before
    public void setUp() {
        SimulatedPhone.setUp();
        // AppState is static and outlives a test; clearing the model, display name and player
        // keeps one test's result from satisfying the next test's wait.
        AppState.reset();
        AppState.identifiedModel = "";
        AppState.routerDisplayName = "";
        AppState.mediaPlayer = null;
        // The phone plays any sound it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        router.stop();
        cloud.stop();
        Settings.restore("ssdp.address");
        Settings.restore("router.port");
        Settings.restore("api.base.url");
    }

    /** Starts the router; with UPnP off the SSDP search goes to a port where nothing answers. */
    private void startRouter(String model, String version, boolean upnp) throws Exception {
        cloud = CloudService.start(0, new File("target", "standin-cloud"));
        // The base URL is read back from the started service rather than built from a fixed port,
        // so the app always talks to this test's instance.
        System.setProperty("api.base.url", cloud.getBaseUrl());
        router = RouterDevice.start("Tenda", model, version, "admin", "secret", upnp ? 0 : -1, 0);
        // With UPnP off, the SSDP address points at the router's HTTP port, which has no UDP
        // listener, so the search gets no answer and the app must identify the router another way.
        System.setProperty("ssdp.address", "127.0.0.1:" + (upnp ? router.ssdpPort() : router.httpPort()));
        System.setProperty("router.port", String.valueOf(router.httpPort()));
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Wi-Fi check layout must be visible as soon as setup returns, before any network
        // answer has been handled.
        assertTrue(shown(R.id.check_wifi_layout));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void routerAnsweringSsdpShowsItsModelWithTheSuccessSound() throws Exception {
        startRouter("AC6", "V15.03", true);
        startApp();
        // start_test_layout appearing marks identification as done; the wait is bounded at 15 s.
        AppHost.runUntil(() -> shown(R.id.start_test_layout), 15000);
        assertEquals("AC6", text(R.id.start_test_router_name));
        // The player must hold the success sound's resource id and still be playing; the info
        // provider set in setUp lets any source play.
        assertEquals(R.raw.check_succssed, shadowOf(AppState.mediaPlayer).getSourceResId());
        assertTrue(AppState.mediaPlayer.isPlaying());
    }

    @Test
    public void withoutSsdpAnswerTheIdentifyModelProbeNamesTheRouter() throws Exception {
        startRouter("AC6", "V15.03", false);
        startApp();
        AppHost.runUntil(() -> shown(R.id.start_test_layout), 15000);
        assertEquals("AC6", text(R.id.start_test_router_name));
    }

    @Test
    public void makerFromTheBssidShowsWhenTheModelIsUnknown() throws Exception {
        // An empty model and version, with UPnP off, leave neither the SSDP description nor the
        // probe with a model to report.
        startRouter("", "", false);
        startApp();
        // The wait ends when AppState.identifyState becomes -1, which is the state in which
        // router_name shows the maker name.
        AppHost.runUntil(() -> AppState.identifyState == -1, 15000);
        // SimulatedPhone's BSSID 14:cf:92:... is a TP-LINK address in the IEEE OUI list.
        assertEquals("TP-LINK TECHNOLOGIES CO.,LTD.路由器", text(R.id.router_name));
    }

    @Test
    public void identifiedRouterIsSubmittedToTheCloudService() throws Exception {
        startRouter("AC6", "V15.03", true);
        startApp();
        // The cloud service answers the router it found by the submitted model; the SSID and BSSID
        // go with it (the stand-in offers no reader of the asks it records).
        AppHost.runUntil(() -> AppState.currentRouter != null, 15000);
        // getModel returns "Tenda AC6", the maker and model passed to RouterDevice.start;
        // routerDescription also carries the version "V15.03".
        assertEquals("Tenda AC6", AppState.currentRouter.getModel());
        assertEquals("Tenda AC6 V15.03", AppState.routerDescription);
        assertEquals("Home", AppState.wifiSsid);
        assertEquals("14:cf:92:12:34:56", AppState.wifiBssid);
    }

    @Test
    public void gatewayReplyWithoutDescriptionFallsBackToTheProbe() throws Exception {
        startRouter("AC6", "V15.03", false);
        // the gateway answers the search with no description URL
        try (DatagramSocket gateway = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // The reply has a status line and an ST header but no LOCATION header, so the app
                // gets an answer but no description URL to fetch.
                byte[] reply = "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n\r\n".getBytes(StandardCharsets.UTF_8);
                // A single 2048-byte buffer is reused for every search, and each reply goes back
                // to that search's sender.
                DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                try {
                    while (true) {
                        gateway.receive(search);
                        gateway.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            }).start();
            // This overrides the address startRouter set, so the app's search reaches this socket
            // instead of the silent HTTP port.
            System.setProperty("ssdp.address", "127.0.0.1:" + gateway.getLocalPort());
            startApp();
            AppHost.runUntil(() -> shown(R.id.start_test_layout), 15000);
            // Even though the gateway did answer the search, the model still comes out as "AC6"
            // through the HTTP probe.
            assertEquals("AC6", text(R.id.start_test_router_name));
        }
    }
}
