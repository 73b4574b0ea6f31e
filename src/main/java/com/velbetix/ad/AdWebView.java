/*
 * Shows an HTML5 ad in a WebView and turns any link the page follows into a click. A click record
 * goes to the server in the background, and WebViewActivity opens with the link, the ad's ID and
 * its layout number. setAdData must have run before a link is followed, since the client reads the
 * ad stored there.
 */
package com.velbetix.ad;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

/**
 * The view of an HTML5 ad: it shows the ad's page, and a link followed in it counts as a click.
 */
public class AdWebView extends WebView {

	private AdData adData;
	private String index;

	public AdWebView(Context context) {
		super(context);
		setWebViewClient(new AdWebViewClient());
	}

	/**
	 * Loads the ad's page on the main thread; false when the ad has none.
	 */
	public boolean setAdData(final AdData adData, String index) {
		// A null or empty file address leaves the view and any earlier ad untouched.
		if (adData.getImageURL() == null || adData.getImageURL().length() == 0) {
			return false;
		}
		this.adData = adData;
		this.index = index;
		// Posting queues the load on the view's message queue, so the page loads on the UI thread
		// after this method has returned true.
		post(new Runnable() {
			@Override
			public void run() {
				loadUrl(adData.getImageURL());
			}
		});
		return true;
	}

	private class AdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			UserInfoData userInfoData = new UserInfoData();
			// Action type 2 marks a click, and ad type 1 is sent for every HTML5 ad; the country
			// and location fields go out empty.
			userInfoData.setActionType((short) 2);
			userInfoData.setAppID(AppConnection.getAppID());
			userInfoData.setAdType((short) 1);
			userInfoData.setAdID(adData.getAdID());
			userInfoData.setCY("");
			userInfoData.setLat("");
			userInfoData.setLon("");
			userInfoData.setAdLayout(adData.getLayoutNo());
			userInfoData.setTime(AppConnection.getTimeNow());
			userInfoData.setUserID(AppConnection.getDeviceID());
			userInfoData.setContent(url);
			ActionManager.actionASync(index, userInfoData);

			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("adid", adData.getAdID());
			intent.putExtra("ad_layout_no", adData.getLayoutNo());
			getContext().startActivity(intent);
			// Returning true keeps the WebView from loading the link itself.
			return true;
		}
	}
}
