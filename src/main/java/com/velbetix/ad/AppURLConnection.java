/*
 * Makes blocking HTTP GET requests with Apache HttpClient for the ad module. It can fetch a text
 * body, fetch a raw response for an image download, poll an on/off status flag, or report an
 * install event. Each method joins its URL pieces, turns spaces into %20, and builds a new
 * DefaultHttpClient with a 15 s connect timeout and a 30 s read timeout. The public responseCode
 * field is the only state shared between calls. connectToURL and sendinstall leave in it the HTTP
 * status or an AppConnection error code, so read it straight after the call it belongs to.
 */
package com.velbetix.ad;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppURLConnection {
	
	/**
	 * Log tag for connectToURL and connectToURLForImage; getStatus and sendinstall log under
	 * URL_CONNECTION_AD_STATUS instead.
	 */
	private static final String URL_CONNECTION = "AppURLConnection";
	
	/**
	 * Starts at ERROR_CODE_INIT. connectToURL and sendinstall overwrite it with the server's HTTP
	 * status, cast to short (codes such as 200 or 404 fit), or with one of the AppConnection error
	 * codes. getStatus and connectToURLForImage leave it unchanged.
	 */
	public short 	responseCode = AppConnection.ERROR_CODE_INIT;

	/**
	 * Returns the whole response body for any HTTP status, including error statuses such as 500,
	 * and returns null when the request fails; callers tell these cases apart through
	 * responseCode. baseURL and param are joined as given, so param must carry its own "?" or "&".
	 */
	public String connectToURL(String baseURL, String param) {

        // Only spaces get escaped; other characters reach HttpGet unchanged. HttpGet throws
        // IllegalArgumentException for a string that is not a valid URI, and the general catch
        // below turns that into ERROR_CODE_CANNOT_CONNECT_SERVER.
        String requestURL = baseURL + param;

        // Encode spaces in the URL
        requestURL = requestURL.replaceAll(" ", "%20");

        HttpResponse httpResponse = null;
        String stringResponse = null;
        HttpEntity responseEntity = null;

		try {
            AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
            AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);

            // 新增一個連結
			HttpGet httpGet = new HttpGet(requestURL);

            // 設定Timeout
			HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// A new client is built on every call, so no connection pool or cookies carry over
			// between requests.
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			// 執行url連結
			httpResponse = httpClient.execute(httpGet);

            // 透過httpResponse判斷連接Server是否成功並取得response字串
            if (null != httpResponse) {
                responseCode = (short)httpResponse.getStatusLine().getStatusCode();
                responseEntity = httpResponse.getEntity();
                // Reads the entire body into memory and decodes it with the charset the response
                // declares, falling back to ISO-8859-1 when it declares none.
                stringResponse = EntityUtils.toString(responseEntity);
                AppLog.i(URL_CONNECTION, "--------------------");
                AppLog.i(URL_CONNECTION, "response status: " + httpResponse.getStatusLine().getStatusCode());
                AppLog.i(URL_CONNECTION, "response size: " + stringResponse.length());
                AppLog.i(URL_CONNECTION, "response: ");
                AppLog.i(URL_CONNECTION, stringResponse + "");
                AppLog.i(URL_CONNECTION, "--------------------");
            } else {
                responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
                stringResponse = null;
            }
		} catch (HttpHostConnectException e) { // 連不到網路時會進入此區段
            // HttpHostConnectException and SocketTimeoutException are both IOException subclasses,
            // so these two catches must stay above the general Exception catch, or the code no
            // longer compiles.
            responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
        } catch (SocketTimeoutException e) { // Timeout的Exception
			responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
		} catch (Exception e) {
            // Any other failure lands here, for example an unknown host, an invalid URI or an I/O
            // error while reading the body.
            responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
		}

		// Null on every failure path. On success it is the body text, even when the status is not
		// 2xx.
		return stringResponse;
	}
	
	/**
	 * Uses the same request setup as connectToURL but returns the HttpResponse unread, so the
	 * caller can stream the body; DisplayAd uses this to write an image into its cache file. The
	 * caller must check the status line and consume the entity itself. Any exception is logged and
	 * yields null, and responseCode is not touched.
	 */
	public HttpResponse connectToURLForImage(String baseURL, String param) {

		String requestURL = baseURL + param;

		// Encode spaces in the URL
		requestURL = requestURL.replaceAll(" ", "%20");

		HttpResponse httpResponse = null;

		try {
			AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
			AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);

			// 新增一個連結
			HttpGet httpGet = new HttpGet(requestURL);

			// 設定Timeout
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			// 執行url連結
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
			System.out.println("Exception: " + e.toString());
		}

		return httpResponse;
	}
	
	/**
	 * Log tag shared by getStatus and sendinstall.
	 */
	private static final String URL_CONNECTION_AD_STATUS = "URL_CONNECTION_ADStarus";

	
	/**
	 * Asks the fixed status endpoint whether ads are on. The result is true when the body, after
	 * its first three characters are dropped, equals "1". For example, a body of "xyz1" trims to
	 * "1" and gives true. "xyz0", an empty body or a failed request gives false.
	 */
	public boolean getStatus() {
		String stringResponse = null;
		boolean status = false;
		// This local shadows the responseCode field, so the codes assigned in this method never
		// reach callers.
		short responseCode = AppConnection.ERROR_CODE_INIT;
		HttpResponse httpResponse = null;
		HttpEntity responseEntity = null;
		
		try {
			
			String baseURL = "http://api.sample-ads.example/ADStatus.php";
			String param = "";
			
			 String requestURL = baseURL+param;
			 
	            // Encode spaces in the URL
	            requestURL = requestURL.replaceAll(" ", "%20");
	            AppLog.i(URL_CONNECTION_AD_STATUS, "baseURL: " + baseURL);
	            AppLog.i(URL_CONNECTION_AD_STATUS, "requestURL: " + requestURL);
	            // 新增一個連接
				HttpGet httpGet = new HttpGet(requestURL);
				
	            // 設定Timeout
				HttpParams httpParameters = new BasicHttpParams();
				
	            // Set the timeout in milliseconds until a connection is established.
	            int timeoutConnection = 15000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            
	            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
	            int timeoutSocket = 30000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);


	            HttpClient httpClient = new DefaultHttpClient(httpParameters);

	            // 執行URL連結
	            httpResponse = httpClient.execute(httpGet);
	            
	         // 透過httpResponse判斷連接Server是否成功並取得response字串
	            if (null != httpResponse) {
	                responseCode = (short)httpResponse.getStatusLine().getStatusCode();
	                responseEntity = httpResponse.getEntity();
	                stringResponse = EntityUtils.toString(responseEntity);
	                // For a body shorter than three characters, substring throws before the
	                // assignment. stringResponse then keeps the untrimmed body, so a bare "1"
	                // still yields true in the check at the end.
	                stringResponse = stringResponse.substring(3, stringResponse.length());
	                AppLog.i(URL_CONNECTION_AD_STATUS, "--------------------");
	                AppLog.i(URL_CONNECTION_AD_STATUS, "response status: " + httpResponse.getStatusLine().getStatusCode());
	                AppLog.i(URL_CONNECTION_AD_STATUS, "response size: " + stringResponse.length());
	                AppLog.i(URL_CONNECTION_AD_STATUS, "response: ");
	                AppLog.i(URL_CONNECTION_AD_STATUS, stringResponse + "");
	                AppLog.i(URL_CONNECTION_AD_STATUS, "--------------------");
	            } else {
	                responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
	                // Returns false at once, since a null response has no body to test.
	                return status;
	            }
	            
			
		} catch (HttpHostConnectException e) { // 連不到網路時會進入此區段
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
			
        } catch (SocketTimeoutException e) { // Timeout的Exception
        	responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
        	
		} catch (Exception e) {
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e(URL_CONNECTION_AD_STATUS, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
		}
		
		// Also reached after any caught exception. stringResponse is then null or the untrimmed
		// body, and "1".equals(null) is false rather than an error.
		if("1".equals(stringResponse)){
			status = true;
		}else{
			status = false;
		}
		
		
		return status;
	}
	
	/**
	 * Reports an install (actiontype 4) as a GET request. The query carries the given ad ID,
	 * device ID, time and MAC, plus fixed ver, dt, cy and ext values. The return value is
	 * overloaded: the full request URL on success, "2" when the host refuses the connection, "1"
	 * on timeout and "0" on any other failure.
	 */
	public String sendinstall(String adid, String imeiString, String mac, String timecreate) {
		
		HttpResponse httpResponse = null;
		HttpEntity responseEntity = null;
		
		String requestURL = "http://api.sample-ads.example/record.php?ver=1.0&dt=2";
		
		//adid
		requestURL += "&adid="+adid;
		
		//deviceid
		requestURL += "&deviceid="+imeiString;
		
		//time
		requestURL += "&time="+timecreate;

		//actiontype
		requestURL += "&actiontype="+"4";
		
		//mac
		requestURL += "&mac="+mac;
		
		//cy
		requestURL += "&cy="+"4";
		
		//ext
		requestURL += "&ext="+"5";
		
	
        requestURL = requestURL.replaceAll(" ", "%20");
        
		try {

			// 新增一個連結
			HttpGet httpGet = new HttpGet(requestURL);
			
            // 設定Timeout
			HttpParams httpParameters = new BasicHttpParams();
			
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);


            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            // 執行URL連結
            httpResponse = httpClient.execute(httpGet);
            // 透過httpResponse判斷連接Server是否成功並取得response字串
            if (null != httpResponse) {
                // Unlike getStatus, this assigns the responseCode field, so callers can read the
                // install request's HTTP status afterwards.
                responseCode = (short)httpResponse.getStatusLine().getStatusCode();
            } else {
                responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
               
            }
            
            
            // The body is read and trimmed only for logging; its content does not change the
            // returned value. A body shorter than three characters makes substring throw, and the
            // general catch then returns "0" even though the server answered.
            responseEntity = httpResponse.getEntity();
            String stringResponse = EntityUtils.toString(responseEntity);
            stringResponse = stringResponse.substring(3, stringResponse.length());
           
            AppLog.i(URL_CONNECTION_AD_STATUS, "--------------------");
            AppLog.i(URL_CONNECTION_AD_STATUS, "install response status: " + httpResponse.getStatusLine().getStatusCode());
            AppLog.i(URL_CONNECTION_AD_STATUS, "install response size: " + stringResponse.length());
            AppLog.i(URL_CONNECTION_AD_STATUS, "install response: ");
            AppLog.i(URL_CONNECTION_AD_STATUS, stringResponse + "");
            AppLog.i(URL_CONNECTION_AD_STATUS, "--------------------");
            
		} catch (HttpHostConnectException e) { // 連不到網路時會進入此區段
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
			// requestURL is reused to carry the result, so each digit string replaces the URL that
			// would otherwise be returned.
			requestURL = "2";
        } catch (SocketTimeoutException e) { // Timeout的Exception
        	responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
        	requestURL = "1";
		} catch (Exception e) {
			responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
			AppLog.e(URL_CONNECTION_AD_STATUS, "install Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
            
            requestURL = "0";
		}
		
		return requestURL;
	}

}
