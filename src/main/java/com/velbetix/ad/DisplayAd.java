/*
 * Loads the next ad from AppConnection's ad list on a background thread, builds a clickable view
 * for it and hands that view to a DisplayAdNotifier. Each getDisplayAdDataFromServer call starts a
 * ConnectTask, which picks the ad at the static round-robin adIndex. It reuses a view already
 * stored on the AdData; otherwise it reads the image from a per-ad cache file, or downloads it
 * through AppURLConnection, or for file type 5 loads the ad into the shared AppConnection web
 * view. checkImageResponse turns the image stream into a GIFView or ImageView and wires clicks to
 * log an action and open WebViewActivity or the app store. A round that produces no view ends in
 * getDisplayAdResponseFailed.
 */
package com.velbetix.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.gif.GIFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DisplayAd {

    private static final String TAG = "DisplayAd";

    public static final String DISPLAY_AD_URL_PATH = "";
    final String DISPLAY_AD = "Display Ad";
    private Context context;

    /**
     * Static and replaced by every constructor call, so all DisplayAd instances use the connection
     * created last.
     */
    private static AppURLConnection appURLConnection = null;
    private ConnectTask connectTask = null;

    /**
     * Static, so the notifier from the latest getDisplayAdDataFromServer call, on any instance,
     * receives the results of every running ConnectTask.
     */
    private static DisplayAdNotifier displayAdNotifier;
    private String clickURL = "";
    private String adClickURL;
    private String baseURL = "";
    private String urlParams = "";
    /**
     * Static round-robin position in the ad list, shared by all instances. It advances by one
     * after each ConnectTask run, and ConnectTask reduces it modulo the list size before use.
     */
    public static int adIndex = 0;
    Bitmap bitmapImage;

    public DisplayAd(Context ctx) {
        this.context = ctx;
        appURLConnection = new AppURLConnection();
    }

    /**
     * Records the arguments and the notifier, then starts a new ConnectTask. It is synchronized so
     * two callers cannot replace connectTask at the same time. interrupt() only sets the old
     * thread's interrupt flag, and ConnectTask.run never checks it, so an earlier task that is
     * still working can finish and call the notifier.
     */
    public synchronized void getDisplayAdDataFromServer(String baseURL, String urlParams,
            DisplayAdNotifier displayAdNotifier) {
        this.baseURL = baseURL;
        clickURL = baseURL + "";
        this.urlParams = urlParams;
        DisplayAd.displayAdNotifier = displayAdNotifier;

        if (connectTask != null) {
            if (connectTask.isAlive()) {
                connectTask.interrupt();
            }
            connectTask = null;
        }

        connectTask = new ConnectTask();
        connectTask.start();
    }

    /**
     * Builds the ad view from an open image stream, stores it on adData so later rounds skip the
     * file, attaches the click handler and reports success. It runs on the ConnectTask thread. It
     * returns false without notifying when a non-GIF stream cannot be decoded or when any
     * exception is thrown; the caller then reports the failure.
     */
    private boolean checkImageResponse(InputStream input, final AdData adData) {
        boolean isResponseOK = false;
        // Captured now, so a click reports the index the ad had when its view was built, even
        // after adIndex has moved on.
        final String tempIndex = String.valueOf(adIndex);
        try {
            // 創造可閃動廣告View
            switch (adData.getFileType()) {
                // File type 1 goes to GIFView. Every other type is decoded as a still bitmap, and
                // decodeStream returns null for data it cannot decode.
                case 1: { // GIF
                    adView = new GIFView(context, input);
                    break;
                }
                default: {
                    adView = new ImageView(context);
                    bitmapImage = BitmapFactory.decodeStream(input);
                    if (bitmapImage != null) {
                        ((ImageView) adView).setImageBitmap(bitmapImage);
                        ((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else {
                        AppLog.e("NOT SUPPORT", "ad file not support");
                        return false;
                    }
                    break;
                }
            }
            // Keeps the view at its content size and centres it; these rules apply once the host
            // adds the view to a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adView.setLayoutParams(layoutParams);
            adData.setAdView(adView);
            adView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Logs the click asynchronously as action type 2 for ad type 1, with the click
                    // URL as content, before the target opens.
                    UserInfoData userInfoData = new UserInfoData();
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
                    userInfoData.setContent(adData.getClickURL());

                    ActionManager.actionASync(tempIndex, userInfoData);

                    Log.d(TAG, "243 DisplayAd");
                    // For project used Open Website
                    Intent intent = new Intent(DisplayAd.this.context, WebViewActivity.class);

                    // 判断字串
                    String sFindValue = "http";
                    int haveIndex = adData.getClickURL().indexOf(sFindValue);
                    Log.d(TAG, "" + haveIndex + " " + adData.getClickURL());

                    if (haveIndex != -1) {
                        intent.putExtra("url", adData.getClickURL());
                        Log.d(TAG, "260 字串裡有 " + sFindValue + "。 " + haveIndex + " " + adData.getClickURL());
                    } else {
                        Log.d(TAG, "260 字串找不到 " + sFindValue + " 使用market語法。 " + haveIndex + " " + adData.getClickURL());

                        // Click url value is the package name of the app in the app store.
                        String specialURL = adData.getClickURL();

                        try {
                            // Open in app store
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + specialURL));
                            Log.d(TAG, "272 Open app with Google Play app market://details?id=" + specialURL);
                        } catch (ActivityNotFoundException anfe) {
                            // Open in browser
                            intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + specialURL));
                            Log.d(TAG, "283 Open Google Play website");
                        }
                    }

                    // Both extras go onto whichever intent was chosen; WebViewActivity reads them
                    // to tag later link clicks.
                    intent.putExtra("adid", adData.getAdID());
                    intent.putExtra("ad_layout_no", adData.getLayoutNo());
                    // If no installed app can handle the chosen intent, startActivity throws, and
                    // the click only logs a warning.
                    try {
                        DisplayAd.this.context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        AppLog.w(TAG, "No app opens " + intent.getDataString());
                    }
                }
            });

            // Called on the ConnectTask thread, not the UI thread.
            displayAdNotifier.getDisplayAdResponse(adView, adData);

            isResponseOK = true;
        } catch (Exception e) {
            AppLog.e(DISPLAY_AD, "Error parsing XML: " + e.toString());
            e.printStackTrace();
        }
        return isResponseOK;
    }

    /**
     * Runs one pick-and-load round per getDisplayAdDataFromServer call, then moves adIndex to the
     * next ad.
     */
    private class ConnectTask extends Thread {
        @Override
        public void run() {
            boolean isParseOK = false;
            List<AdData> mAdList = AppConnection.getInstance(context).getAdList();
            if (mAdList.size() > 0) {
                // The modulo keeps a stale index in range: with 3 ads and adIndex 5 it picks ad 2.
                AdData adData = mAdList.get(adIndex % mAdList.size());
                adClickURL = adData.getClickURL();

                // A view built in an earlier round is reported again directly, skipping both the
                // cache file and the network.
                if (adData.getAdView() != null) {
                    isParseOK = true;
                    displayAdNotifier.getDisplayAdResponse(adData.getAdView(), adData);
                }
                else {
                    File cachePath = context.getCacheDir();
                    if (cachePath == null || !cachePath.exists()) {
                        cachePath.mkdirs();
                    }
                    // One cache file per ad, named by its ad ID, inside the app's cache directory.
                    String cacheFilePath = cachePath.getPath() +
                            File.separator + adData.getAdID();

                    File cacheFile = new File(cacheFilePath);
                    // needUpdated forces a new download. The old file is deleted and the flag
                    // cleared, so this round falls through to the download branch and later rounds
                    // read the new file.
                    if (adData.getNeedUpdated()) {
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        adData.setNeedUpdated(false);
                    }
                    if (cacheFile.exists()) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(cacheFile);
                            isParseOK = checkImageResponse(inputStream, adData);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputStream != null)
                                    inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {

                        switch (adData.getFileType()) {
                            // HTML5 ads use the single web view held by AppConnection instead of a
                            // cache file, so all instances show them through that same view.
                            case 5: // HTML5
                                adView = AppConnection.webView;
                                // clearFormData is posted so it runs on the web view's own thread
                                // rather than on this background thread.
                                AppConnection.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppConnection.webView.clearFormData();
                                    }
                                });
                                isParseOK = AppConnection.webView.setAdData(adData, String.valueOf(adIndex));

                                if (isParseOK) {
                                    displayAdNotifier.getDisplayAdResponse(adView, adData);
                                } else {
                                    // isParseOK stays false, so the check after the switch
                                    // notifies a second time with a message; an HTML5 failure
                                    // reaches the notifier twice.
                                    displayAdNotifier.getDisplayAdResponseFailed("");
                                }
                                break;
                            default: {
                                HttpResponse response = appURLConnection.connectToURLForImage(
                                        adData.getImageURL(), "");
                                // Only a 200 response is stored. A null response (any request
                                // exception) or any other status leaves isParseOK false.
                                if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                                    HttpEntity httpEntity = response.getEntity();
                                    InputStream is = null;
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        fileOutputStream = new FileOutputStream(cacheFile);
                                        // The body is written to the cache file first and then
                                        // reopened for decoding. The file stays cached whether or
                                        // not decoding succeeds, and later rounds read it from
                                        // disk.
                                        httpEntity.writeTo(fileOutputStream);
                                        is = new FileInputStream(cacheFile);

                                        // response的stream類型是否相符
                                        isParseOK = checkImageResponse(is, adData);
                                    } catch (IllegalStateException ex) {
                                        ex.printStackTrace();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        try {
                                            if (fileOutputStream != null) {
                                                fileOutputStream.flush();
                                                fileOutputStream.close();
                                            }
                                            if (is != null) {
                                                is.close();
                                            }
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                else {
                                    AppLog.w("ConnectTask", "無法鏈接廣告圖片");
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Covers an empty ad list, a missing or undecodable image and a failed download.
            if (!isParseOK) {
                AppLog.w("ConnectTask", "無法顯示廣告");
                displayAdNotifier.getDisplayAdResponseFailed("無法顯示廣告.");
            }
            // Wraps to 0 after the last ad. With an empty list, adIndex becomes 1, then 1 >= 0
            // resets it to 0.
            adIndex++;
            if (adIndex >= mAdList.size()) {
                adIndex = 0;
            }
        }
    }

    /**
     * The view built most recently by checkImageResponse or taken from the shared web view.
     */
    View adView;
}
