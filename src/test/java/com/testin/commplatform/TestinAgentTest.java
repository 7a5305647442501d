/*
 * Exercises agent logic that needs no live server: applying a server answer through
 * reportResponse, the cache file written by saveInfoToFile2 and saveInfoToFile, and the static
 * setters. Each test starts with the cache file deleted. Tests that change static settings put
 * them back at the end, so later tests see the same defaults.
 */
package com.testin.commplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.analyticsdemo.ExampleHost;
import com.testin.commplatform.entry.MyMessage;
import com.testin.commplatform.util.TestinConstants;
import com.testin.commplatform.util.TestinFileUtils;
import com.testin.commplatform.util.TestinLog;
import com.testin.commplatform.util.TestinUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The agent's jobs that need no server: the answers it applies, the offline cache, the settings. */
@RunWith(RobolectricTestRunner.class)
public class TestinAgentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestinFileUtils.delCacheFile(app);
    }

    @Test
    public void reportResponseAppliesOnlyCodeZero() {
        // kContinueSessionMillis is static and shared by all tests, so its value is saved here and
        // restored at the end.
        long interval = TestinConstants.kContinueSessionMillis;
        // A nonzero code and a body that is not JSON must both leave shared preferences and the
        // session interval as they were.
        TestinAgent.reportResponse(app, new MyMessage(true, "{\"code\":1,\"did\":\"d1\",\"policy\":2,\"session\":45,\"silence\":3}"));
        TestinAgent.reportResponse(app, new MyMessage(true, "not json"));
        assertEquals("", TestinUtils.getStringShared(app, "did"));
        assertEquals(0, TestinUtils.getIntShared(app, "policy"));
        assertEquals(0, TestinUtils.getLongShared(app, "silenceTime"));
        assertEquals(interval, TestinConstants.kContinueSessionMillis);

        // Code 0 applies every field: did, policy and silence go to shared preferences,
        // silenceTime is stamped with the current time, and session 45 becomes 45000 ms, so the
        // session value is in seconds.
        TestinAgent.reportResponse(app, new MyMessage(true, "{\"code\":0,\"did\":\"d1\",\"policy\":2,\"session\":45,\"silence\":3}"));
        assertEquals("d1", TestinUtils.getStringShared(app, "did"));
        assertEquals(2, TestinUtils.getIntShared(app, "policy"));
        assertEquals(3, TestinUtils.getIntShared(app, "silence"));
        assertTrue(TestinUtils.getLongShared(app, "silenceTime") > 0);
        assertEquals(45000, TestinConstants.kContinueSessionMillis);
        TestinConstants.kContinueSessionMillis = interval;
    }

    @Test
    public void offlineCacheKeepsEachKeyUntilDeleted() throws Exception {
        TestinAgent.saveInfoToFile2("runinfos", new JSONObject().put("n", 1), app);
        TestinAgent.saveInfoToFile2("exceptions", new JSONObject().put("n", 2), app);
        // This write is checked only after waitForAgent; its record comes after the first one in
        // runinfos, which shows that items are appended rather than replaced.
        TestinAgent.saveInfoToFile("runinfos", new JSONObject().put("n", 3), app);
        ExampleHost.waitForAgent();

        JSONArray runinfos = TestinFileUtils.getData(app, "runinfos");
        assertEquals(2, runinfos.length());
        assertEquals(1, runinfos.getJSONObject(0).getInt("n"));
        assertEquals(3, runinfos.getJSONObject(1).getInt("n"));
        assertEquals(2, TestinFileUtils.getData(app, "exceptions").getJSONObject(0).getInt("n"));

        TestinFileUtils.delCacheFile(app);
        assertFalse(TestinFileUtils.getCacheFile(app).exists());
        // After delCacheFile, getData returns null for a key rather than an empty array.
        assertNull(TestinFileUtils.getData(app, "runinfos"));
    }

    @Test
    public void settingsTakeEffect() {
        long interval = TestinConstants.kContinueSessionMillis;
        // A zero interval is ignored and leaves the setting unchanged.
        TestinAgent.setSessionContinueMillis(0);
        assertEquals(interval, TestinConstants.kContinueSessionMillis);

        String host = TestinAgent.getHostURL();
        TestinAgent.setHostURL("http://localhost:1");
        assertEquals("http://localhost:1", TestinConstants.preUrl);
        // The host is static agent state and is restored so that other tests keep their URL.
        TestinAgent.setHostURL(host);

        TestinAgent.setDebugMode(false);
        TestinLog.i("SettingsTest", "hidden");
        TestinAgent.setDebugMode(true);
        TestinLog.i("SettingsTest", "shown");
        TestinAgent.setDebugMode(false);
        // Only the message logged while debug mode was on reaches the log, and debug mode is left
        // off afterwards.
        assertEquals(1, ShadowLog.getLogsForTag("SettingsTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("SettingsTest").get(0).msg);

        TestinUtils.setStringShared(app, "d1", "did");
        // clearSharedPre empties the stored values, so reading did falls back to the empty string.
        TestinAgent.clearSharedPre(app);
        assertEquals("", TestinUtils.getStringShared(app, "did"));
    }
}
