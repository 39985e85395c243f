/*
 * Holds a partial wake lock while the screen is off, so the CPU keeps running, and releases it
 * when the screen turns back on. onCreate registers the screen receiver, may set a secure setting,
 * and posts a single check two seconds later that stops the service if a named process is running.
 * onDestroy unregisters the receiver and releases the lock. The wakeLock field is shared by the
 * receiver and onDestroy.
 */
package com.selnelor.hisuspend;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class HiSuspend extends Service {
	private String TAG = "HiSuspend";
	private PowerManager.WakeLock wakeLock = null;
	private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.e(TAG, "enter suspend");
				acquireWakeLock();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.e(TAG, "quit suspend");
				releaseLock();
			}
		}
	};
	// Stops this service if the hiRMService process is running.
	private Handler suspendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am
					.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> processIterator = processes
					.iterator();
			while (processIterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo processInfo = processIterator
						.next();
				// stopSelf leads to onDestroy, which also releases any wake lock held at that
				// moment.
				if (processInfo.processName.equals("com.selnelor.android.hiRMService")) {
					HiSuspend.this.stopSelf();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		IntentFilter powerIntentFilter = new IntentFilter();
		powerIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		powerIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mPowerReceiver, powerIntentFilter);
		Log.i(TAG, "HiSuspend oncreate");
		String pureAndroid = SystemProperties.get("ro.config.build.name", "") ;
		// This runs only when the build name property is unset or empty, since the default passed
		// to get is "".
		if ("".equals(pureAndroid)) 
			Settings.Secure.putInt(getContentResolver(), "tv_user_setup_complete", 1) ;
		// The message code is ignored by suspendHandler, and the 2000 ms delay gives the process
		// check a single run after startup.
		suspendHandler.sendEmptyMessageDelayed(0, 2000);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mPowerReceiver);
		releaseLock();
		Log.i(TAG, "HiSuspend onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Each screen-off builds a fresh lock and stores it in wakeLock, which releaseLock later
		// reads.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
				.getCanonicalName());
		synchronized (wakeLock) {
			try {
				wakeLock.acquire();
			} catch (Exception e) {
				Log.e(TAG, "exception in acquireWakeLock()", e);
			}
		}
	}

	private void releaseLock() {
		if (null != wakeLock)
			wakeLock.release();
		// Clearing the field makes a later releaseLock, such as the one in onDestroy after
		// screen-on, skip the release.
		wakeLock = null;
	}
}
