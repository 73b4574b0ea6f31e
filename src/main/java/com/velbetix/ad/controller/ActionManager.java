/*
 * Sends one action record to the server's record page on a new background thread per call. The
 * fields go as GET parameters appended to a fixed address that already carries a version and a
 * device type.
 */
package com.velbetix.ad.controller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.AppLog;
import com.velbetix.ad.AppURLConnection;
import com.velbetix.ad.model.UserInfoData;

/**
 * Sends the records of impressions, clicks and followed links to the ad server.
 */
public class ActionManager {

	private static final String TAG = "ActionManager";
	private static final String RECORD_URL = AppConnection.SERVER_URL + "record.php?ver=1.0&dt=2";

	public static void actionASync(String index, final UserInfoData data) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Only content is URL-encoded; the other values are appended as they are.
					String param = "&adid=" + data.getAdID()
							+ "&deviceid=" + data.getUserID()
							+ "&time=" + data.getTime()
							+ "&actiontype=" + data.getActionType()
							+ "&cy=" + data.getCY()
							+ "&appid=" + data.getAppID()
							+ "&adtype=" + data.getAdType()
							+ "&lat=" + data.getLat()
							+ "&lon=" + data.getLon()
							+ "&layout=" + data.getAdLayout()
							+ "&content=" + URLEncoder.encode(data.getContent(), "UTF-8");
					// The server's answer is discarded here.
					new AppURLConnection().connectToURL(RECORD_URL, param);
				} catch (UnsupportedEncodingException e) {
					AppLog.e(TAG, "Exception: " + e.toString());
				}
			}
		}.start();
	}
}
