/*
 * Collects usage reports for an Android app: it times each page between onResume and onPause,
 * builds JSON reports with app, device and network details, posts them to a report URL, and caches
 * run info in a local file when a report can't be sent. Nearly all work runs as runnables on one
 * background HandlerThread, so tasks run one at a time in the order they were posted and share the
 * static session fields. onResume must come before onPause, because resumeFlow makes a pause
 * without a matching resume do nothing. Server replies update the device id, session interval,
 * policy and silence values kept in the "tts_shared" preferences. postBaseData registers the
 * device and flushes the cache once per process.
 */
package com.testin.commplatform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.testin.commplatform.entry.MyMessage;
import com.testin.commplatform.util.MD5;
import com.testin.commplatform.util.TestinCacheFile;
import com.testin.commplatform.util.TestinConstants;
import com.testin.commplatform.util.TestinCrashHandler;
import com.testin.commplatform.util.TestinFileUtils;
import com.testin.commplatform.util.TestinLog;
import com.testin.commplatform.util.TestinNetwork;
import com.testin.commplatform.util.TestinUtils;

import java.io.File;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the single instance exists so that its constructor starts the background
 * thread when the class is initialized.
 */
public class TestinAgent {
    /**
     * Formatted start time of the current page, set in postonResume and sent as "start" in the run
     * info.
     */
    private static String start_millis = null;
    /**
     * Millisecond clock value at resume; postOnPauseInfo subtracts it from end, e.g. resume at
     * 1000 and pause at 4500 gives duration "3500".
     */
    private static long start = 0;
    private static long end = 0;
    private static String duration = null;
    /**
     * MD5 session id, null until generateSession succeeds, then kept for later pages in the same
     * process.
     */
    private static String session_id = null;
    private static String activityName = null;

    /**
     * Runs the constructor during class initialization; because handler below has no initializer,
     * the Handler assigned by the constructor is not overwritten.
     */
    private static TestinAgent ttsAgentEntity = new TestinAgent();
    private static Handler handler;
    /**
     * Cleared after the first postClientDatas run, so registration and the cache flush happen at
     * most once per process.
     */
    private static boolean isFirst = true;
    /**
     * 1 between onResume and the next onPause, otherwise 0.
     */
    private static int resumeFlow = 0;

    public static String getActName() {
        return activityName;
    }

    public static String getStartTime() {
        return start_millis;
    }

    public static long getStartValue() {
        return start;
    }

    public static String getSessionid() {
        return session_id;
    }

    /**
     * The value is used as the prefix for both registerUrl and reportUrl.
     */
    public static void setHostURL(String Url) {
        TestinConstants.preUrl = Url;
    }

    public static String getHostURL() {
        return TestinConstants.preUrl;
    }

    /**
     * Interval in milliseconds; zero or negative values are ignored and the current interval
     * stays.
     */
    public static void setSessionContinueMillis(long interval) {
        if (interval > 0)
            TestinConstants.kContinueSessionMillis = interval;
    }

    /**
     * currently has no effect
     *
     * @param isTrue ignored
     */
    public static void setAutoLocation(boolean isTrue) {
    }

    /**
     * singleton constructor
     */
    private TestinAgent() {
        // Dedicated looper thread; every runnable posted to handler runs here in post order.
        HandlerThread ht = new HandlerThread("TtsAgent");
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    /**
     * singleton
     *
     * @return TtsAgent
     */
    public static TestinAgent getTtsAgent() {
        return ttsAgentEntity;
    }

    /**
     * empty SharedPreferences
     *
     * @param context Context
     */
    public static void clearSharedPre(Context context) {
        // This preferences file also holds did, policy, silence, silenceTime, session and
        // session_id, so clearing it removes all of them.
        SharedPreferences sp = context.getSharedPreferences("tts_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * open thread: register TestinCrashHandler
     *
     * @param context Context
     */
    public static void onError(final Context context) {

        // Installs the crash handler on the background thread, after any tasks posted earlier, and
        // gives it the application context instead of the one passed in.
        Runnable runnable = new Runnable() {
            public void run() {
                TestinCrashHandler crashHandler = TestinCrashHandler.getInstance();
                crashHandler.init(context.getApplicationContext());
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
        };

        handler.post(runnable);

    }

    /**
     * Wraps info in a one-element array under key, e.g. {"runinfos":[info]}, and hands the write
     * to the background thread; if handler is null the data is only logged and not stored.
     */
    public static void saveInfoToFile(String key, JSONObject info, Context context) {
        JSONArray newdata = new JSONArray();
        try {
            // Putting at index length() appends, so the array holds just info.
            newdata.put(newdata.length(), info);
            if (handler != null) {
                JSONObject cachejson = new JSONObject();
                cachejson.put(key, newdata);
                // store info to local file
                handler.post(new TestinCacheFile(context, cachejson));
            } else
                TestinLog.i("TestAgent", TestinUtils.getActivityName(context) + " handler--null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * store info to local file on the calling thread
     *
     * @param key
     * @param info
     * @param context
     */
    public static void saveInfoToFile2(String key, JSONObject info, Context context) {
        // Builds the same {"key":[info]} shape as saveInfoToFile but writes the file before
        // returning.
        JSONArray newdata = new JSONArray();
        try {
            newdata.put(newdata.length(), info);
            JSONObject cachejson = new JSONObject();
            cachejson.put(key, newdata);
            // store info to local file
            new TestinCacheFile(context, cachejson).saveFile();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * report the run info of the paused page on the handler thread
     * 如果resumeFlow为0则说明本次没有start,直接返回即可
     *
     * @param context Context
     */
    public static void onPause(final Context context) {
        // No resume since the last pause means there is no start time to report.
        if (resumeFlow == 0)
            return;
        // Reset right away so a second pause without a new resume is ignored.
        resumeFlow = 0;
        Runnable postOnPauseinfoRunnable = new Runnable() {
            public void run() {
                postOnPauseInfo(context);
            }
        };
        // Queued behind the resume runnable on the same thread, so start and activityName are
        // already set when it runs.
        handler.post(postOnPauseinfoRunnable);
    }

    /**
     * Applies settings only when the reply has code 0; each of did, session, policy and silence is
     * optional and handled on its own.
     */
    public static void reportResponse(Context context, MyMessage message) {
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(message.getMsg());
            int code = responseJSON.getInt("code");
            if (code == 0) {
                if (responseJSON.has("did")) {
                    String did = responseJSON.getString("did");
                    if (!TestinUtils.getStringShared(context, "did").equals(did))
                        TestinUtils.setStringShared(context, did, "did");
                }
                if (responseJSON.has("session")) {
                    int session = responseJSON.getInt("session");
                    // The server sends seconds; e.g. 30 becomes an interval of 30000 ms.
                    setSessionContinueMillis(session * 1000);
                }
                if (responseJSON.has("policy")) {
                    int policy = responseJSON.getInt("policy");
                    TestinUtils.setIntShared(context, policy, "policy");
                }
                if (responseJSON.has("silence")) {
                    int silence = responseJSON.getInt("silence");
                    TestinUtils.setIntShared(context, silence, "silence");
                    // The silence value is stored together with the time it was received, under
                    // "silenceTime".
                    long currenttime = System.currentTimeMillis();
                    TestinUtils.setLongShared(context, currenttime, "silenceTime");
                }
            }
        } catch (JSONException e) {
            // A malformed body or a missing field stops here; values already written above stay
            // saved.
            e.printStackTrace();
        }
    }

    /**
     * collects the run info of the paused page and, depending on the policy and network state,
     * posts the report at once or caches it to be posted later.
     */
    private static void postOnPauseInfo(final Context context) {

        end = System.currentTimeMillis();
        duration = String.valueOf(end - start);

        // Stamps the last-activity time on pause, so isCreateNewSessionID later measures the gap
        // from this pause to the next resume.
        saveSessionTime(context);

        JSONObject runinfo = getRunInfo(context, 0, duration);
        // info carries any cached runinfos and exceptions plus this page's runinfo.
        JSONObject info = getJSONObject(context, runinfo, null, 0);

        // Policy 0 or 1 with network posts at once (else branch); policy 2, silent and online
        // sends a header-only report; policy 0 or 1 offline caches the run info; any other case
        // neither sends nor caches this run info.
        if (!(TestinUtils.getIntShared(context, "policy") == 0 || 1 == TestinUtils.getIntShared(context, "policy")) || !TestinUtils.isNetworkAvailable(context)) {
            if (2 == TestinUtils.getIntShared(context, "policy") && (TestinUtils.isSilence(context)) && TestinUtils.isNetworkAvailable(context)) {
                // Flag 2 leaves out runinfos and exceptions, so only app, did, device and network
                // are sent.
                JSONObject info2 = getJSONObject(context, null, null, 2);
                MyMessage message2 = TestinNetwork.post(TestinConstants.preUrl + TestinConstants.reportUrl, info2.toString());
                TestinLog.i("TestAgent", "change report 2:" + info2.toString());
                TestinLog.i("TestAgent", message2.getMsg());
                if (!message2.isFlag()) {
                    TestinLog.i("TestAgent", message2.getMsg());
                } else {
                    reportResponse(context, message2);
                }
            } else if ((TestinUtils.getIntShared(context, "policy") == 0 || 1 == TestinUtils.getIntShared(context, "policy")) &&
                    !TestinUtils.isNetworkAvailable(context)) {
                // Only the run info is cached; getJSONObject merges cached entries back into the
                // next report.
                saveInfoToFile("runinfos", runinfo, context);
            }
        } else {
            MyMessage message = TestinNetwork.post(TestinConstants.preUrl + TestinConstants.reportUrl, info.toString());
            TestinLog.i("TestAgent", "change report 0, 1:" + info.toString());
            TestinLog.i("TestAgent", message.getMsg());
            if (!message.isFlag()) {
                // The cache file is kept on failure, so earlier cached entries stay with this one.
                saveInfoToFile("runinfos", runinfo, context);
                TestinLog.i("TestAgent", message.getMsg());
            } else {
                reportResponse(context, message);
                // The posted report already included every cached entry, so the cache is removed
                // only after a successful post.
                TestinFileUtils.delCacheFile(context);
            }
        }
    }

    /**
     * Reads the static page fields, so it gives meaningful values only after postonResume has run;
     * flag is written as the "crash" value.
     */
    public static JSONObject getRunInfo(Context context, final int flag, String duration) {
        JSONObject runinfoJSON = new JSONObject();
        JSONObject networkJSON = new JSONObject();
        try {
            networkJSON.put("net_type", TestinUtils.getNetWorkType(context));
            networkJSON.put("isp_id", TestinUtils.getNoteworkOperator(context));
            networkJSON.put("apn", TestinUtils.getApnName(context));
            runinfoJSON.put("activity", getActName());
            runinfoJSON.put("session", getSessionid());
            runinfoJSON.put("start", getStartTime());
            runinfoJSON.put("duration", duration);
            runinfoJSON.put("crash", flag);
            runinfoJSON.put("network", networkJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return runinfoJSON;
    }

    /**
     * With flag 2 only the header is built; otherwise cached arrays are read and the given items
     * appended, e.g. two cached runinfos plus a non-null runinfo yields three, and empty arrays
     * are left out.
     */
    public static JSONObject getJSONObject(Context context, final JSONObject runinfo, final JSONObject excinfo, final int flag) {

        JSONObject infoJSON = new JSONObject();
        try {
            infoJSON.put("pro_ver", "1.0");
            infoJSON.put("time", TestinUtils.getTime());
            infoJSON.put("app", TestinUtils.getAppInfo(context));
            String did = TestinUtils.getStringShared(context, "did");
            infoJSON.put("did", did);
            // Full device details are sent only while no did has been stored.
            if (did.equals(""))
                infoJSON.put("device", TestinUtils.getDeviceInfo(context));
            infoJSON.put("network", TestinUtils.getNetWorkInfo(context));

            if (flag != 2) {
                JSONArray runArray = TestinFileUtils.getData(context, "runinfos");
                if (runArray == null) {
                    runArray = new JSONArray();
                }
                if (runinfo != null) {
                    runArray.put(runArray.length(), runinfo);
                }
                if (runArray.length() != 0) {
                    infoJSON.put("runinfos", runArray);
                }

                JSONArray excArray = TestinFileUtils.getData(context, "exceptions");
                if (excArray == null) {
                    excArray = new JSONArray();
                }
                if (excinfo != null) {
                    excArray.put(excArray.length(), excinfo);
                }
                if (excArray.length() != 0) {
                    infoJSON.put("exceptions", excArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoJSON;
    }

    /**
     * the function is paired with 'onPause(Context context)'
     * process while onResume();
     *
     * @param context Context
     */
    public static void onResume(final Context context) {
        // Set on the calling thread, so an onPause arriving before the runnable runs is still
        // reported.
        resumeFlow = 1;
        Runnable postOnResumeinfoRunnable = new Runnable() {
            public void run() {
                postonResume(context);
            }
        };
        handler.post(postOnResumeinfoRunnable);
    }

    private static void postonResume(Context context) {
        try {
            // Blocks the background thread for half a second, which also delays every task queued
            // after it.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // May replace the session id when the gap since the last stamp exceeds the continue
        // interval.
        isCreateNewSessionID(context);    //test session

        activityName = TestinUtils.getActivityName(context);

        try {
            // Covers the first resume in a process, when isCreateNewSessionID made no id.
            if (session_id == null) {
                generateSession(context);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Start values are taken after the sleep, so the reported duration leaves out those 500
        // ms.
        start_millis = TestinUtils.getTime();
        start = System.currentTimeMillis();
    }

    /**
     * generates a new session id when the last session time is older than the continue interval
     *
     * @param context Context
     */
    private static void isCreateNewSessionID(Context context) {
        long currenttime = System.currentTimeMillis();
        SharedPreferences sp2sessiontime = context.getSharedPreferences("tts_shared", Context.MODE_PRIVATE);
        // A missing stamp defaults to now, giving a gap of 0 and no new session here.
        long sessiontime = sp2sessiontime.getLong("session", currenttime);
        // E.g. interval 30000, stamp 100000, now 140000: gap 40000 exceeds it, so a new id is
        // made.
        if ((currenttime - sessiontime) > TestinConstants.kContinueSessionMillis) {
            try {
                generateSession(context);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" and leaves session_id unchanged when there is no app key; otherwise hashes the
     * key with the current time, stores it and stamps the session time.
     */
    private static String generateSession(Context context) throws ParseException {
        String session = "";
        String key = TestinUtils.getAppKey(context);
        if (key == null)
            return session;
        session = MD5.md5(key + TestinUtils.getTime());
        SharedPreferences sp = context.getSharedPreferences("tts_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("session_id", session);
        editor.commit();
        saveSessionTime(context);
        session_id = session;
        return session;
    }

    /**
     * Stores the current time under "session", the stamp isCreateNewSessionID compares against.
     */
    private static void saveSessionTime(Context context) {
        SharedPreferences sp2sessiontime = context.getSharedPreferences(
                "tts_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp2sessiontime.edit();
        long currenttime = System.currentTimeMillis();
        editor.putLong("session", currenttime);
        editor.commit();
    }

    /**
     * register open thread
     *
     * @param context Context
     */

    public static void postBaseData(final Context context) {
        // Queues registration and the cache flush on the background thread.
        Runnable postClientDataRunnable = new Runnable() {
            public void run() {
                postClientDatas(context);
            }
        };
        handler.post(postClientDataRunnable);
    }

    private static void postClientDatas(Context context) {
        // isFirst is read and written only on the background thread.
        if (isFirst) {
            // Registers only when online and no did has been stored yet.
            if (TestinUtils.isNetworkAvailable(context) && TestinUtils.getStringShared(context, "did").equals("")) {
                JSONObject clientinfo = getClientDataJSONObject(context);
                MyMessage message = TestinNetwork.post(TestinConstants.preUrl + TestinConstants.registerUrl, clientinfo.toString());
                TestinLog.i("TestAgent", "register report:" + clientinfo.toString());
                TestinLog.i("TestAgent", message.getMsg());
                if (!message.isFlag()) {
                    TestinLog.i("TestAgent", "Regist error : " + message.getMsg());
                } else {
                    try {
                        JSONObject responseJSON = new JSONObject(message.getMsg());
                        int code = responseJSON.getInt("code");
                        if (code == 0) {
                            String did = responseJSON.getString("did");
                            TestinUtils.setStringShared(context, did, "did");
                            TestinLog.i("TestAgent", "did:" + did);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                TestinLog.i("TestAgent", "Can't register.");
            }

            File cacheFile = TestinFileUtils.getCacheFile(context);
            // A report built with flag 0 and no new items holds just the cached data; the file is
            // deleted after a successful post.
            if (cacheFile.exists() && TestinUtils.isNetworkAvailable(context)) {
                JSONObject cacheinfo = getJSONObject(context, null, null, 0);
                MyMessage message = TestinNetwork.post(TestinConstants.preUrl + TestinConstants.reportUrl, cacheinfo.toString());
                TestinLog.i("TestAgent", "cache report:" + cacheinfo.toString());
                TestinLog.i("TestAgent", message.getMsg());
                if (!message.isFlag()) {
                    TestinLog.i("TestAgent", "cache post error : " + message.getMsg());
                } else {
                    reportResponse(context, message);
                    cacheFile.delete();
                }
            }
            // Cleared whether or not the posts succeeded, so a failure is not retried in this
            // process.
            isFirst = false;
        }
    }

    /**
     * Any exception while collecting info returns the fields gathered so far.
     */
    private static JSONObject getClientDataJSONObject(Context context) {
        JSONObject clientData = new JSONObject();
        try {
            clientData.put("pro_ver", "1.0");
            clientData.put("time", TestinUtils.getTime());
            clientData.put("app", TestinUtils.getAppInfo(context));
            clientData.put("device", TestinUtils.getDeviceInfo(context));
            TestinLog.i("TestAgent", "clientData---------->" + clientData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return clientData;
        }
        return clientData;
    }

    public static boolean isFirstInit() {
        return isFirst;
    }

    /**
     * set the mode, i.e., exposing log info or not
     *
     * @param isDebug true-debug, false-release
     */
    public static void setDebugMode(boolean isDebug) {
        // Stored globally in TestinConstants.DebugMode; this class reads nothing from it.
        TestinConstants.DebugMode = isDebug;
    }
}
