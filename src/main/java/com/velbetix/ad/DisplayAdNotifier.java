/*
 * Callback DisplayAd uses to hand over a ready ad view or report failure.
 */
package com.velbetix.ad;

import android.view.View;

import com.velbetix.ad.model.AdData;

public interface DisplayAdNotifier {

	public void getDisplayAdResponse(View view, AdData adData);

    public void getDisplayAdResponseFailed(String errorContent);

}
