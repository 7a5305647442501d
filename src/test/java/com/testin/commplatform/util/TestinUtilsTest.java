/*
 * Checks the helpers that collect app, network and location facts, and the silence rule, on a
 * device prepared by ExampleHost.setUpDevice. setUp keeps the package's mutable PackageInfo, so
 * tests can remove manifest metadata or rewrite the requested permissions and see how each helper
 * falls back. The last test posts to a port that nothing listens on, to check TestinNetwork's
 * failure result.
 */
package com.testin.commplatform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.analyticsdemo.ExampleHost;
import com.testin.commplatform.entry.LocationInfo;
import com.testin.commplatform.entry.MyMessage;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The info builders and checks that the reports rest on, and a post that can't connect. */
@RunWith(RobolectricTestRunner.class)
public class TestinUtilsTest {
    private Application app;
    private PackageInfo packageInfo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ExampleHost.setUpDevice(app);
        // This PackageInfo is the one the package manager answers with, so editing it changes what
        // the helpers read.
        packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void appInfoComesFromTheManifest() throws Exception {
        JSONObject info = TestinUtils.getAppInfo(app);
        assertEquals("demo-app-key", info.getString("key"));
        assertEquals("demo-channel", info.getString("channel"));
        assertEquals("1.0", info.getString("ver"));

        // Without the TTS_APPKEY metadata the key becomes an empty string instead of an error.
        packageInfo.applicationInfo.metaData.remove("TTS_APPKEY");
        assertEquals("", TestinUtils.getAppInfo(app).getString("key"));
    }

    @Test
    public void netWorkInfoNeedsThePermissions() throws Exception {
        JSONObject info = TestinUtils.getNetWorkInfo(app);
        // On the wifi network from setUpDevice, net_type starts with 1/ and apn is the type name
        // WIFI that setUpDevice patches in.
        assertTrue(info.getString("net_type").startsWith("1/"));
        assertEquals("WIFI", info.getString("apn"));

        // With no requested permissions, every network field falls back to an empty string.
        packageInfo.requestedPermissions = new String[0];
        info = TestinUtils.getNetWorkInfo(app);
        assertEquals("", info.getString("net_type"));
        assertEquals("", info.getString("isp_id"));
        assertEquals("", info.getString("apn"));
    }

    @Test
    public void noNetworkOrAMobileOneWithoutExtraInfo() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the device is on neither wifi nor mobile.
        assertFalse(TestinUtils.currentNoteworkTypeIsWIFI(app));
        assertFalse(TestinUtils.currentNoteworkTypeIsMOBILE(app));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(TestinUtils.currentNoteworkTypeIsMOBILE(app));
        // A mobile network with no extra info gives the APN name CMWAP.
        assertEquals("CMWAP", TestinUtils.getApnName(app));
    }

    @Test
    public void locationNeedsThePermissionAndKeepsAFix() throws Exception {
        // Without a permission or a fix, the location info stays empty.
        assertEquals(0, TestinUtils.getLocalInfo(app).length());

        packageInfo.requestedPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        packageInfo.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // Granting fine location is not enough on its own: with no last known fix the info is
        // still empty.
        assertEquals(0, TestinUtils.getLocalInfo(app).length());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(lm.getAllProviders().get(0));
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // The fix becomes the last known one for the first provider, and getLatitudeAndLongitude
        // returns its doubles as text, 31.25 and 121.5.
        shadowOf(lm).setLastKnownLocation(fix.getProvider(), fix);
        LocationInfo location = TestinUtils.getLatitudeAndLongitude(app, true);
        assertEquals("31.25", location.latitude);
        assertEquals("121.5", location.longitude);
    }

    @Test
    public void silenceLastsTheGivenDays() {
        // With nothing stored, isSilence is true.
        assertTrue(TestinUtils.isSilence(app));
        TestinUtils.setIntShared(app, 3, "silence");
        TestinUtils.setLongShared(app, System.currentTimeMillis(), "silenceTime");
        assertFalse(TestinUtils.isSilence(app));
        // isSilence is false while fewer than silence days have passed since silenceTime; stamping
        // 4 × 86400000 ms back with silence 3 passes the 3 days, so it is true again.
        TestinUtils.setLongShared(app, System.currentTimeMillis() - 4 * 86400000L, "silenceTime");
        assertTrue(TestinUtils.isSilence(app));
    }

    @Test
    public void postToARefusedPortFails() throws Exception {
        // Binding port 0 gets a free port, and closing the socket leaves it with no listener, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        MyMessage message = TestinNetwork.post("http://localhost:" + port + "/tts/report", "{}");
        assertFalse(message.isFlag());
        // The refusal comes back as the exception's toString, which names ConnectException.
        assertTrue(message.getMsg().contains("ConnectException"));
    }
}
