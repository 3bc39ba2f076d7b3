/*
 * Bridges Java to native code. It reports network connectivity once when checking starts, on each
 * onNetworkChange call, and from a background polling thread. It also looks up the advertising ID
 * on a worker thread and passes it on. The static timeToSleep is shared between onNetworkChange
 * and the polling loop, which lengthens it by 500 ms each round. The static shouldRunThread flag
 * ties start and stop together.
 */
package com.veldatro.plugins.cpputils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class CPPHelper {
	/**
	 * Waits grow 10500, 11000, 11500 ms and so on, and go back to this base whenever
	 * onNetworkChange runs.
	 */
	private static int timeToSleep = 10000;
	private static boolean shouldRunThread = false;
	public static native void setNetworkConnected(boolean isConnected);
	public static native void setAdvertiserId(String advertiserId);
	public static void startCheckerThread()
	{
		// Util.context must already be set before this overload is used.
		startCheckerThread(Util.context);
	}
	public static void onNetworkChange(Context context)
	{
		// Catching Error also covers an UnsatisfiedLinkError thrown when the native method is not
		// linked.
		try {
			timeToSleep=10000;
			setNetworkConnected(Util.isNetworkConnected(context));
		} catch (Error e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}  
	}	
	public static void startCheckerThread(final Context context)
	{
		setNetworkConnected(Util.isNetworkConnected(context));
		if(shouldRunThread)
		{
			RGPluginsLog.d("Network Check Thread is already running");
		}
		else
		{
			// Set before the thread starts, so a second start finds it running and a stop that
			// comes before the thread runs is not undone.
			shouldRunThread = true;
			new Thread(new Runnable() {
		
				@Override
				public void run() {
					// The flag is read only between rounds, so after a stop the thread still
					// finishes its current sleep and sends one more report before it exits.
					while(shouldRunThread)
					{
						try {
							timeToSleep += 500;
							Thread.sleep(timeToSleep);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setNetworkConnected(Util.isNetworkConnected(context));
					}		
				}
			}).start();
		}
	}
	public static void stopCheckerThread()
	{
		shouldRunThread = false;
	}
	public static void initilizeAdvertiserId() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				 try {
					 // getAdvertisingIdInfo blocks and must not be called on the main thread,
					 // which is why it runs on its own thread.
					 AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Util.context);
			      if (adInfo != null) {
			    	  setAdvertiserId(adInfo.getId());
			      }
				} catch (Error e) {
					e.printStackTrace();
					}
				  catch (Exception e) {
						e.printStackTrace();
				}  
			}
		}).start();
	    
	}
	 
}
