/*
 * Holds one ad parsed from the ad list: its ID, layout number, file address, click target, file
 * type and update flag, plus the View built for it, which the tests compare by identity with the
 * view on screen.
 */
package com.velbetix.ad.model;

import android.view.View;

/**
 * One ad of the app's ad list, and the view once it has been built.
 */
public class AdData {
	private String adID;
	private String layoutNo;
	private String clickURL;
	private String imageURL;
	// 1 GIF, 5 HTML5, any other an image
	private int fileType;
	private View adView;
	/**
	 * Set from the list's updated attribute; the tests expect an ad with this flag to have its
	 * cached file downloaded again.
	 */
	private boolean needUpdated;

	public String getAdID() {
		return adID;
	}

	public void setAdID(String adID) {
		this.adID = adID;
	}

	public String getLayoutNo() {
		return layoutNo;
	}

	public void setLayoutNo(String layoutNo) {
		this.layoutNo = layoutNo;
	}

	public String getClickURL() {
		return clickURL;
	}

	public void setClickURL(String clickURL) {
		this.clickURL = clickURL;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public View getAdView() {
		return adView;
	}

	public void setAdView(View adView) {
		this.adView = adView;
	}

	public boolean getNeedUpdated() {
		return needUpdated;
	}

	public void setNeedUpdated(boolean needUpdated) {
		this.needUpdated = needUpdated;
	}
}
