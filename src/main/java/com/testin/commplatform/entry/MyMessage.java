package com.testin.commplatform.entry;

/**
 * The outcome of a post: flag is true with the server's answer as msg, false with the error's text.
 */
public class MyMessage {
	private boolean flag;
	private String msg;

	public MyMessage(boolean flag, String msg) {
		this.flag = flag;
		this.msg = msg;
	}

	public boolean isFlag() {
		return flag;
	}

	public String getMsg() {
		return msg;
	}
}
