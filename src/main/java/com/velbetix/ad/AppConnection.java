/*
 * Holds the process-wide connection to the ad server as a lazily made singleton. The first
 * getInstance call builds it, posts creation of the shared AdWebView to the main looper, and
 * starts runTime. runTime's background thread checks the service status, downloads the app's ad
 * list as XML and parses it into AdData objects, while stateCode tracks the outcome. Callers poll
 * stateCode and read getAdList once it is 200. The static ID getters need getInstance to have run
 * first.
 */
package com.velbetix.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Xml;

import com.velbetix.ad.model.AdData;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's one connection to the ad server: it checks the service, fetches the app's ad list
 * and keeps the DisplayAd that shows it.
 */
public class AppConnection {

	private static final String TAG = "AppConnection";

	// stateCode holds the HTTP status of the last answer; the error codes are no HTTP status.
	public static final short ERROR_CODE_INIT = -1;
	public static final short ERROR_CODE_SUCCEED = 200;
	public static final short ERROR_CODE_CANNOT_CONNECT_SERVER = -2;
	public static final short ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT = -3;
	public static final short ERROR_CODE_CONNECT_TIMEOUT = -4;

	public static final String SERVER_URL = "http://api.sample-ads.example/";
	private static final String AD_LIST_URL = SERVER_URL + "adlist.php";

	/** The shared view of HTML5 ads, made on the main thread. */
	public static AdWebView webView;

	/**
	 * The singleton is package-private, and HostTest sets it to null before each test.
	 */
	static AppConnection instance;

	/**
	 * It is volatile because the worker thread writes it while other threads poll it.
	 */
	public volatile short stateCode = ERROR_CODE_INIT;
	private final Context context;
	private final DisplayAd displayAd;
	private List<AdData> adList = new ArrayList<AdData>();

	private AppConnection(final Context context) {
		this.context = context;
		displayAd = new DisplayAd(context);
		// The WebView is built on the main thread, so its creation is posted there; a view that is
		// already set, such as one a test installed, is kept.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					webView = new AdWebView(context);
				}
			}
		});
	}

	public static synchronized AppConnection getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnection(context);
			// runTime starts only when the instance is first made; later calls reuse the fetched
			// list unless runTime is called again.
			instance.runTime();
		}
		return instance;
	}

	/**
	 * Checks the service and fetches the ad list in the background; stateCode is INIT until then.
	 */
	public void runTime() {
		// The state is reset first so that a caller polling stateCode does not take the previous
		// fetch's result for this one.
		stateCode = ERROR_CODE_INIT;
		new Thread() {
			@Override
			public void run() {
				AppURLConnection connection = new AppURLConnection();
				if (!connection.getStatus()) {
					stateCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
					return;
				}
				String response = connection.connectToURL(AD_LIST_URL,
						"?appid=" + getAppID() + "&deviceid=" + getDeviceID());
				// Any HTTP status other than 200 becomes the state itself; for example, a 500
				// answer leaves stateCode at 500.
				if (connection.responseCode != ERROR_CODE_SUCCEED) {
					stateCode = connection.responseCode;
					return;
				}
				try {
					// A fresh list is built and then assigned, rather than the old list being
					// refilled.
					adList = parseAdList(response);
					stateCode = ERROR_CODE_SUCCEED;
				} catch (Exception e) {
					// Any parse failure, including a non-numeric or missing filetype, is reported
					// as the server being unreachable.
					AppLog.e(TAG, "Error parsing XML: " + e.toString());
					stateCode = ERROR_CODE_CANNOT_CONNECT_SERVER;
				}
			}
		}.start();
	}

	private static List<AdData> parseAdList(String xml) throws XmlPullParserException, IOException {
		List<AdData> list = new ArrayList<AdData>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Only <ad> start tags count, at any depth. Each attribute maps to one AdData field,
			// and a missing attribute yields null, except filetype, whose absence throws in
			// parseInt.
			if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName())) {
				AdData adData = new AdData();
				adData.setAdID(parser.getAttributeValue(null, "id"));
				adData.setLayoutNo(parser.getAttributeValue(null, "layout"));
				adData.setFileType(Integer.parseInt(parser.getAttributeValue(null, "filetype")));
				adData.setImageURL(parser.getAttributeValue(null, "file"));
				adData.setClickURL(parser.getAttributeValue(null, "click"));
				// Only the exact value "1" marks an ad as updated; a missing attribute means not
				// updated.
				adData.setNeedUpdated("1".equals(parser.getAttributeValue(null, "updated")));
				list.add(adData);
			}
		}
		return list;
	}

	public List<AdData> getAdList() {
		return adList;
	}

	public void getDisplayAd(DisplayAdNotifier displayAdNotifier) {
		displayAd.getDisplayAdDataFromServer(SERVER_URL, DisplayAd.DISPLAY_AD_URL_PATH, displayAdNotifier);
	}

	public static String getAppID() {
		return instance.context.getPackageName();
	}

	public static String getDeviceID() {
		return Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getTimeNow() {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
		// between threads; the time is local and to the second.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
