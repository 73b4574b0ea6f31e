/*
 * Shows ads inside a caller-supplied RelativeLayout and refreshes them from a background worker
 * thread. DisplayAd sets the refresh interval and starts or resumes an AdThread. That thread polls
 * the shared AppConnection state: when it reports success it requests an ad, and otherwise it
 * waits or backs off. Ad results come back through the DisplayAdNotifier callbacks, which set
 * flags and post mUpdateResults so that adLayout is changed only on mHandler's thread. A shown ad
 * also sends an asynchronous UserInfoData record through ActionManager.
 */
package com.velbetix.ad;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

public class AppAdView implements DisplayAdNotifier{
	Context context;	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * this view.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Set by the callbacks, read and cleared by updateResultsInUi on the handler thread.
	 */
	boolean update_display_ad = false;
	boolean resetViews = false;
	RelativeLayout adLayout;
	AdThread thread = null;
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Counts failed connection states in a row, held between 0 and 5.
	 */
	int retryTime = 0;
	/**
	 * Static, so every AppAdView shares the interval of the most recent DisplayAd call.
	 */
	static long last_time = 0;
	static int second = 10;
	View adView;
	public AppAdView( final Context context,  final RelativeLayout adLayout){
		this.context = context;
		this.adLayout = adLayout;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		AppLog.d("AppAdView", "AppAdView-Start");
	}
	
	/**
	 * The pause only takes hold at the end of the worker's current loop pass, after its sleep.
	 */
	public void onPause(){
		if(thread != null && thread.getStatus() == AdThread.RUNNING){
			thread.onPause();
		}
	}
	
	/**
	 * The worker is resumed after being marked finished so that a paused wait returns and the loop
	 * exits. A sleeping worker exits only when its sleep ends.
	 */
	public void onDestory(){
		adLayout.removeAllViews();
		if(thread != null){
			thread.onFinished();
			if(thread.getStatus() == AdThread.PAUSED){
				thread.onResume();
			}
		}
	}
	public void DisplayAd(){
		DisplayAd(second);
	}
	/**
	 * Example: DisplayAd(1) clamps the interval to 3, so the worker sleeps 3000 ms between ads.
	 */
	public void DisplayAd(int t){
		retryTime = 0;
		second = t;
		last_time = System.currentTimeMillis();
		if(second < 3){
			   second = 3;
		 }
		if(thread != null && thread.getStatus() == AdThread.PAUSED){
		      thread.onResume();
		}
		// A worker thread is started when the view has none alive; later calls just resume it.
		if(thread == null || !thread.isAlive()){
		    thread = new AdThread();
		    thread.start();
		}
	}
	private class AdThread extends Thread{
		private short finished = 0;
		private short stopThread = RUNNING;
		private Object mPauseLock = null;
		public static final short PAUSED = 1;
		public static final short RUNNING = 0;
		public AdThread(){
			finished = 0;
			stopThread = RUNNING;
			mPauseLock = new Object();
		}	
		
		public void onFinished(){
			finished = 1;
		}
		public int getStatus(){
	    	   synchronized (mPauseLock) {
	    		   return stopThread;
	    	   }
		}
		
		public void onResume(){
			if(stopThread == PAUSED){
				synchronized (mPauseLock) {
				    	           mPauseLock.notifyAll();
				    	           stopThread = RUNNING;
			    }
		   }
		}
		
		public void onPause(){
			synchronized (mPauseLock) {
                stopThread = PAUSED;
            }
		}
		@Override
		public void run() {		
				// Any exception, including an interrupt during sleep, ends this thread, and the
				// next DisplayAd call then starts a new one.
				try{
			    	while(true){
			    		if(finished != 0){
			    			break;
			    		}
			    		  
			    		if(AppConnection.getInstance(context).stateCode == AppConnection.ERROR_CODE_SUCCEED){
			    			  System.gc(); 
			    			  retryTime = 0;
			    			  
			    			   showADS();
			    			   sleep(second*1000);
			    		}else{
			    			   int stateCode = AppConnection.getInstance(context).stateCode;
			    			   if(stateCode == AppConnection.ERROR_CODE_INIT){
			    				   sleep(100);
			    			   }else if(stateCode != AppConnection.ERROR_CODE_SUCCEED){
			    				   // back off longer on each failure in a row, capped at 5 steps
			    				   retryTime++;
			    				   // Example: the third failure in a row sleeps 60,000 ms, and
			    				   // from the fifth failure on each sleep is 100,000 ms.
			    				   if(retryTime > 5){
			    					   retryTime = 5;
			    				   }				    				 
			    				   sleep(retryTime*20000);
			    				   AppConnection.getInstance(context).runTime();
			    			   }
			    		}
			    		
			    	    // A paused worker blocks here until onResume notifies the lock.
			    	    synchronized (mPauseLock) {
	                         try {
	                             if (stopThread == PAUSED) {
	                                  mPauseLock.wait();
	                              }
	                          } catch (InterruptedException e) {
	                          }
	                         }
			    		}
				}catch (Exception e) {					
				} 
			
		}		
		
	}
	/**
	 * Runs on mHandler's thread. A failure clears the layout, and a new ad replaces whatever the
	 * layout holds.
	 */
	private void updateResultsInUi() {
		if(resetViews){					
			adLayout.removeAllViews();
			resetViews = false;		
		}
		if(update_display_ad){
			adLayout.removeAllViews();
			// An ad's view is kept for reuse, and another AppAdView may still show it.
			if(adView.getParent() != null){
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			adLayout.addView(adView, layoutParams);
			System.out.println("adLayout = " + adLayout + "  adView = " + adView);
			update_display_ad = false;
		}
	}
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
    public void showADS(){
    	AppConnection.getInstance(context).getDisplayAd(this);
    }
	/**
	 * The layout is touched only through mHandler, whatever thread delivers this callback.
	 */
	public void getDisplayAdResponse(View v, AdData adData) {
		adView = v;	
		update_display_ad = true;		
		mHandler.post(mUpdateResults);
	    if(adData != null){
	    	    // Records an action and ad type of 1, empty location fields, and the ad's click
	    	    // URL as content.
	    	    UserInfoData data = new UserInfoData();
	    	    data.setActionType((short)1);
	    	    data.setAppID(AppConnection.getAppID());
	    	    data.setAdType((short)1);
	    	    data.setAdID(adData.getAdID());
	    	    data.setCY("");
	    	    data.setLat("");
	    	    data.setLon("");
	    	    data.setAdLayout(adData.getLayoutNo());
	    	    data.setTime(AppConnection.getTimeNow());
	    	    data.setUserID(AppConnection.getDeviceID());
	    	    data.setContent(adData.getClickURL());
	    	    ActionManager.actionASync(null, data);
	    }
	}
	/**
	 * Results in an empty ad area rather than keeping the previous ad.
	 */
	public void getDisplayAdResponseFailed(String strError) {
		resetViews = true;		
		mHandler.post(mUpdateResults);
	}
	
}
