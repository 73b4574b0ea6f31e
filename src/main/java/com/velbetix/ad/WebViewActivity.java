/*
 * Shows an ad's click-through page in a WebView with a centred spinner, using the url, adid and
 * ad_layout_no extras DisplayAd puts on its intent. The first page loads inside the activity. Each
 * later link the page follows is logged as action type 3 and handed to another app. The spinner
 * hides when a page finishes loading.
 */
package com.velbetix.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.UserInfoData;

public class WebViewActivity extends Activity implements View.OnClickListener {

	final String TAG = "adWebView";
	private TextView left_icon;
	private ProgressBar progressBar;
	/**
	 * initView replaces these defaults with the intent extras; getStringExtra returns null for a
	 * missing extra, so they can become null.
	 */
	private String adid= "0";
	private String adLayout="0";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 
    			100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.setLayoutParams(layoutParams);
		
		webView = new WebView(WebViewActivity.this);
		
		progressBar = new ProgressBar(this, null, 
				android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
        		 RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		 RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(layoutParams2);
		progressBar.setVisibility(View.VISIBLE);
		
		rl.addView(webView);
		rl.addView(progressBar);
		
		setContentView(rl);
		
		initView();
	}



	private void initView() {
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.setWebViewClient(new AppWebViewClient());

		// Get view URL and show in new WebView embedded in current Activity
		String adWebViewUrl = this.getIntent().getStringExtra("url");
		// These IDs are kept in fields so AppWebViewClient can tag each later link click with the
		// ad it came from.
		this.adid = this.getIntent().getStringExtra("adid");
		this.adLayout = this.getIntent().getStringExtra("ad_layout_no");

		this.webView.loadUrl(adWebViewUrl);
		
		
	}

	@Override
	public void onClick(View v) {
		if(v == left_icon){
			WebViewActivity.this.finish();
		}
	}

	WebView webView = null;

	private class AppWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String surl) {
			// Load the first URL here, open later ones in a new browser

			String prevURL = view.getUrl();
			if (prevURL == null) {
				view.loadUrl(surl);
			} else {
				// Open in new Activty for embedded apps for second-level URL

				UserInfoData userInfoData = new UserInfoData();
				userInfoData.setActionType((short) 3);
				userInfoData.setAppID(AppConnection.getAppID());
				userInfoData.setAdType((short) 1);
				userInfoData.setAdID(adid); 
				userInfoData.setAdLayout(adLayout); 
				userInfoData.setCY("aa");
				userInfoData.setLat("abc");
				userInfoData.setLon("bcd");
				userInfoData.setTime(AppConnection.getTimeNow());
				userInfoData.setUserID(AppConnection.getDeviceID());
				userInfoData.setContent(surl);

				// Passes null as the index, unlike DisplayAd's click logging, which passes the
				// ad's position.
				ActionManager.actionASync(null, userInfoData);

				AppLog.i(TAG, "Opening URL in new browser = [" + surl + "]");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
				// If no app handles the URL, only a warning is logged and the current page stays
				// shown.
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppLog.w(TAG, "No app opens URL = [" + surl + "]");
				}
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner after a page load; nothing shows it again for later loads.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			super.onPageFinished(view, url);
		}
	}
}
