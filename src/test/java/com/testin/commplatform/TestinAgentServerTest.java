/*
 * Runs the agent against a local stub server, one per test, and checks what reaches it and what
 * lands in the offline cache. setUp prepares the simulated device, empties the cache file, starts
 * the stub and points the agent at its URL; tearDown stops it. Tests drive the agent through
 * onResume and onPause, postBaseData or a forced uncaught exception, then wait for the agent's
 * handler thread before reading the stub's kept posts and the cache file. The stored policy value
 * decides whether a pause or crash is posted, cached or cut down to a header.
 */
package com.testin.commplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;

import com.example.analyticsdemo.ExampleHost;
import com.testin.commplatform.util.TestinFileUtils;
import com.testin.commplatform.util.TestinUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The agent's jobs that talk to the analytics server: here the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TestinAgentServerTest {
    private Application app;
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ExampleHost.setUpDevice(app);
        // Deleting the cache before each test keeps records left by an earlier test out of the
        // report and cache checks.
        TestinFileUtils.delCacheFile(app);
        server = new AnalyticsServer();
        // The host URL is static agent state, so each test must point it at the port its own stub
        // got.
        TestinAgent.setHostURL(server.url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray reports() throws Exception {
        return server.kept("/tts/report");
    }

    /**
     * The agent's work after a pause runs on its handler thread; waitForAgent drains it before the
     * test reads the stub or the cache.
     */
    private void resumeAndPause() {
        TestinAgent.onResume(app);
        TestinAgent.onPause(app);
        ExampleHost.waitForAgent();
    }

    @Test
    public void registerStoresTheDidAndSendsTheCacheOncePerProcess() throws Exception {
        // As in a new process, where registration has not run yet.
        ReflectionHelpers.setStaticField(TestinAgent.class, "isFirst", true);
        // The record is put in the cache before registration so the test can check that it goes
        // out with the first report.
        TestinAgent.saveInfoToFile2("runinfos", new JSONObject().put("activity", ".Cached"), app);

        TestinAgent.postBaseData(app);
        // Calling twice checks the once-per-process rule: the stub must keep exactly one register
        // post.
        TestinAgent.postBaseData(app);
        ExampleHost.waitForAgent();

        JSONArray registers = server.kept("/tts/register");
        assertEquals(1, registers.length());
        assertEquals("demo-app-key", registers.getJSONObject(0).getJSONObject("app").getString("key"));
        String did = TestinUtils.getStringShared(app, "did");
        // The did stored in shared preferences must be 32 characters long and must match the did
        // sent in the report.
        assertEquals(32, did.length());
        JSONArray reports = reports();
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0);
        assertEquals(did, report.getString("did"));
        assertEquals(".Cached", report.getJSONArray("runinfos").getJSONObject(0).getString("activity"));
        // Once the cached run info has been sent, the cache file is gone.
        assertFalse(TestinFileUtils.getCacheFile(app).exists());
    }

    @Test
    public void pauseUnderPolicy0PostsTheRunInfo() throws Exception {
        // With no policy stored, the value read is 0, and a pause posts its run info at once.
        resumeAndPause();

        JSONArray reports = reports();
        assertEquals(1, reports.length());
        JSONArray runinfos = reports.getJSONObject(0).getJSONArray("runinfos");
        assertEquals(1, runinfos.length());
        JSONObject runinfo = runinfos.getJSONObject(0);
        assertEquals(".MainActivity", runinfo.getString("activity"));
        // The session id must be 32 lower-case hex digits, the form MD5.md5 returns.
        assertTrue(runinfo.getString("session").matches("[0-9a-f]{32}"));
        assertTrue(Long.parseLong(runinfo.getString("duration")) >= 0);
        // The stand-in answers with policy 1.
        assertEquals(1, TestinUtils.getIntShared(app, "policy"));
    }

    @Test
    public void pauseUnderPolicy2PastTheSilencePostsTheHeaderOnly() throws Exception {
        // Only policy 2 is stored; with no silence values isSilence is true (see TestinUtilsTest),
        // so the pause counts as past the silence and only the header goes out.
        TestinUtils.setIntShared(app, 2, "policy");
        resumeAndPause();

        JSONArray reports = reports();
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0);
        assertEquals("demo-app-key", report.getJSONObject("app").getString("key"));
        // Header only: the app block is sent, but neither runinfos nor exceptions.
        assertFalse(report.has("runinfos"));
        assertFalse(report.has("exceptions"));
    }

    @Test
    public void pauseWithoutANetworkCachesTheRunInfo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the agent skips the post and keeps the run info in the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        resumeAndPause();

        assertEquals(0, reports().length());
        assertEquals(".MainActivity", TestinFileUtils.getData(app, "runinfos").getJSONObject(0).getString("activity"));
    }

    @Test
    public void pauseWithTheServerDownCachesTheRunInfo() throws Exception {
        // Stopping the stub before the pause makes the post fail, so the run info must land in the
        // cache.
        server.stop();
        resumeAndPause();

        assertEquals(1, TestinFileUtils.getData(app, "runinfos").length());
    }

    @Test
    public void pauseWithoutResumeSendsNothing() throws Exception {
        // An onPause with no onResume before it must neither post nor create the cache file.
        TestinAgent.onPause(app);
        ExampleHost.waitForAgent();

        assertEquals(0, reports().length());
        assertFalse(TestinFileUtils.getCacheFile(app).exists());
    }

    /**
     * Installs the agent's crash handler through onError, then feeds it an exception directly on
     * this thread. The previous default handler is restored in finally, so the agent's handler
     * does not carry over into later tests even if the call throws.
     */
    private void crash() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        TestinAgent.onError(app);
        // Drains anything onError posted to the agent thread before the crash is raised.
        ExampleHost.waitForAgent();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Robolectric records the kill of the process instead of doing it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashUnderPolicy1IsReported() throws Exception {
        // Under policy 1 the crash is posted: one report carrying the exception and a run info
        // marked with crash 1.
        TestinUtils.setIntShared(app, 1, "policy");
        crash();

        JSONArray reports = reports();
        assertEquals(1, reports.length());
        JSONArray exceptions = reports.getJSONObject(0).getJSONArray("exceptions");
        assertEquals(1, exceptions.length());
        assertTrue(exceptions.getJSONObject(0).getString("stacktrace").contains("IllegalStateException: boom"));
        assertEquals(1, reports.getJSONObject(0).getJSONArray("runinfos").getJSONObject(0).getInt("crash"));
    }

    @Test
    public void crashUnderPolicy0IsCached() throws Exception {
        // With the default policy 0 a crash is not posted; the exception and its run info stay in
        // the cache.
        crash();

        assertEquals(0, reports().length());
        assertTrue(TestinFileUtils.getData(app, "exceptions").getJSONObject(0).getString("stacktrace").contains("boom"));
        assertEquals(1, TestinFileUtils.getData(app, "runinfos").length());
    }

    @Test
    public void crashUnderPolicy2IsCachedAndOnlyTheHeaderPosted() throws Exception {
        // Policy 2 keeps the crash details in the cache and posts only the header, without an
        // exceptions array.
        TestinUtils.setIntShared(app, 2, "policy");
        crash();

        JSONArray reports = reports();
        assertEquals(1, reports.length());
        assertFalse(reports.getJSONObject(0).has("exceptions"));
        assertTrue(TestinFileUtils.getData(app, "exceptions").getJSONObject(0).getString("stacktrace").contains("boom"));
        assertEquals(1, TestinFileUtils.getData(app, "runinfos").length());
    }
}
