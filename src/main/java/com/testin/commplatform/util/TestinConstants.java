/*
 * Static values read across the agent: a log tag, server paths and shared switches.
 */
package com.testin.commplatform.util;

public class TestinConstants {

	public static boolean DebugMode = false;

	public static long kContinueSessionMillis = 60000;
	public final static Object saveOnlineConfigMutex = new Object();

	/**
	 * Not final; registerUrl and reportUrl are appended to it.
	 */
	public static String preUrl = "http://apm.analytics.example";
	public static final String ttsTag = "TestAgent";
	public static final String registerUrl = "/tts/register";
	public static final String reportUrl = "/tts/report";
}
