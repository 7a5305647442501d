/*
 * Serves as a Thread.UncaughtExceptionHandler that turns a crash into a run-info record and an
 * exception record. It then posts, caches or drops them according to the stored "policy" value,
 * and finally kills the process. The single instance must get init with a Context before any
 * crash, since every step reads preferences and network state through it. A successful post hands
 * the reply to reportResponse and deletes the cache file.
 */
package com.testin.commplatform.util;

import android.content.Context;

import com.testin.commplatform.TestinAgent;
import com.testin.commplatform.entry.MyMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class TestinCrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Set once a crash has been handled; nothing in this class resets it.
	 */
	private boolean excFlag = false;
	private Context context;
	/**
	 * Filled by uncaughtException before genExcJSONObject reads it, so the exception record
	 * carries the current crash's trace.
	 */
	private String stacktrace;

	public boolean getExcFlag() {
		return excFlag;
	}

	private TestinCrashHandler() {
	}

	private static TestinCrashHandler myCrashHandler;

	/**
	 * Lazily creates the single instance; synchronized so two threads cannot each create one.
	 */
	public static synchronized TestinCrashHandler getInstance() {
		if (myCrashHandler != null) {
			return myCrashHandler;
		} else {
			myCrashHandler = new TestinCrashHandler();
			return myCrashHandler;
		}
	}

	public void init(Context context) {
		this.context = context;
	}

	// ( General function with NetWorkInfo )
	private JSONObject genExcJSONObject(Context context) {
		JSONObject info = new JSONObject();
		JSONObject networkInfo = new JSONObject();
		try {
			networkInfo.put("net_type", TestinUtils.getNetWorkType(context));
			networkInfo.put("isp_id", TestinUtils.getNoteworkOperator(context));
			networkInfo.put("apn", TestinUtils.getApnName(context));
			info.put("time", TestinUtils.getTime());
			info.put("activity", TestinUtils.getActivityName(context));
			info.put("session", TestinAgent.getSessionid());
			info.put("stacktrace", stacktrace);
			info.put("network", networkInfo);
			info.put("type", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	// post data to test server
	public void uncaughtException(Thread thread, Throwable e) {
		stacktrace = getErrorInfo(e);
		// true if exception exist
		excFlag = true;

		// send run info after crash

		MyMessage myMessage;
		// calculate crashPeriod
		String ts = String.valueOf(System.currentTimeMillis() - TestinAgent.getStartValue());
		// ts is the milliseconds since the agent's start value; for example, a crash 5000 ms after
		// start gives "5000".
		JSONObject runinfo = TestinAgent.getRunInfo( context, 1, ts );
		JSONObject exception = genExcJSONObject(context);

		// delaytransport: the crash is cached and goes with a later report
		if (2 == TestinUtils.getIntShared(context, "policy")) {
			TestinAgent.saveInfoToFile2("runinfos", runinfo, context);
			TestinAgent.saveInfoToFile2("exceptions", exception, context);
		}
		// Policy 1 with a network posts at once. Policy 0, or policy 1 with no network, saves both
		// records. Policy 2 was already saved above, and if isSilence also holds with a network it
		// also posts a mode-2 report.
		if (1 == TestinUtils.getIntShared(context, "policy")// general transport
				&& TestinUtils.isNetworkAvailable(context)) {
			JSONObject obj = TestinAgent.getJSONObject(context, runinfo,
					exception, 0);

			// With an empty trace, nothing is posted or saved on this branch.
			if (!stacktrace.equals("")) {
				myMessage = TestinNetwork.post(TestinConstants.preUrl
						+ TestinConstants.reportUrl, obj.toString());
				TestinLog.i(TestinConstants.ttsTag, "caught report"
						+ obj.toString());

				TestinLog.i(TestinConstants.ttsTag, myMessage.getMsg());
				// A failed post is saved on this thread, before the kill at the end can run.
				if (!myMessage.isFlag()) {
					// saved on this thread, before the process is killed
					TestinAgent.saveInfoToFile2("runinfos", runinfo, context);
					TestinAgent.saveInfoToFile2("exceptions", exception,
							context);
					TestinLog.i(TestinConstants.ttsTag, myMessage.getMsg());
				} else {
					TestinAgent.reportResponse(context, myMessage);
					TestinFileUtils.delCacheFile(context);
				}
			}
		} else if (TestinUtils.getIntShared(context, "policy") == 0// save info to
				// file
				|| (!TestinUtils.isNetworkAvailable(context) && 1 == TestinUtils
				.getIntShared(context, "policy"))) {
			TestinAgent.saveInfoToFile2("runinfos", runinfo, context);
			TestinAgent.saveInfoToFile2("exceptions", exception, context);
		} else if (2 == TestinUtils.getIntShared(context, "policy")// delaytransport
				&& TestinUtils.isSilence(context)// silence interval
				&& TestinUtils.isNetworkAvailable(context)) {
			// This crash's records are not passed here; the policy 2 check above has already saved
			// them.
			JSONObject obj = TestinAgent.getJSONObject(context, null, null, 2);
			myMessage = TestinNetwork.post(TestinConstants.preUrl
					+ TestinConstants.reportUrl, obj.toString());
			if (!myMessage.isFlag()) {
				TestinLog.i(TestinConstants.ttsTag, myMessage.getMsg());
			} else {
				TestinAgent.reportResponse(context, myMessage);
			}
		}

		// Runs after every branch; no other uncaught-exception handler is called from here.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	// get error info
	private String getErrorInfo(Throwable throwable) {

		// printStackTrace writes the full trace, causes included. Closing the PrintWriter flushes
		// it before toString reads the buffer.
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		throwable.printStackTrace(pw);
		pw.close();
		return writer.toString();

	}

}
