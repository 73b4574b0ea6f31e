/*
 * Hosts an AppAdView in an Activity: onCreate makes an empty RelativeLayout the content view and
 * hands it to a new AppAdView, and each later lifecycle callback is forwarded to that view.
 */
package com.velbetix.ad.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.velbetix.ad.AppAdView;

/**
 * A host app's Activity: it gives AppAdView a layout and passes its lifecycle on.
 */
public class ExampleActivity extends Activity {

	RelativeLayout adLayout;
	AppAdView appAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adLayout = new RelativeLayout(this);
		setContentView(adLayout);
		appAdView = new AppAdView(this, adLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// DisplayAd runs on every resume, so display starts again after each pause; onCreate must
		// have run first or appAdView is null.
		appAdView.DisplayAd();
	}

	@Override
	protected void onPause() {
		appAdView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		appAdView.onDestory();
		super.onDestroy();
	}
}
