package de.lorvovio.packagestats;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import de.lorvovio.android.mdc.IntentListener;
import de.lorvovio.android.mdc.Util;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Lists every running service with its component, process, ids, flags and idle time, adds its
 * package's sizes, then hands one intent to the listener.
 */
public class ServiceCaptureAgent extends AsyncTask<Void, Void, Void> {
	private PackageManager pm;
	
	public static final String TAG = "JLO SERVICES";
	
	private Context mContext;
	private IntentListener listener;
	
	
	public ServiceCaptureAgent(Context pContext, IntentListener listener){
		mContext = pContext;
		
		this.listener = listener;
		pm = pContext.getPackageManager();
	}

	@Override
	protected Void doInBackground(Void... params) {
		prepareAllServices();
		requestNextService();
		
		return null;
	}
	
	long codeSize = 0;
	long dataSize = 0;
	long cacheSize = 0;
	long externalDataSize = 0;
	
	final Semaphore codeSizeSemaphore = new Semaphore(1, true);
	
	List<ActivityManager.RunningServiceInfo> services = null;
	
	private void prepareAllServices(){
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		
		// Integer.MAX_VALUE asks for all running services with no cap.
		services = activityManager.getRunningServices(Integer.MAX_VALUE);
		// With an empty list, ctrSrvs is 0 and requestNextService sends an intent with empty
		// arrays at once.
		ctrSrvs = services.size();
		
		Util.log(TAG, "services=" + services.size() );
		
		shortClassNames = new String[ctrSrvs];
		packageNames = new String[ctrSrvs];
		processs = new String[ctrSrvs];
		pids = new String[ctrSrvs];
		uids = new String[ctrSrvs];
		serviceStarteds = new String[ctrSrvs];
		lastActivityTimes = new String[ctrSrvs];
		codeSizeKBs = new String[ctrSrvs];
		cacheSizeKBs = new String[ctrSrvs];
		dataSizeKBs = new String[ctrSrvs];
		externalDataSizeKBs = new String[ctrSrvs];
		flags = new String[ctrSrvs];
	}
	
	
	private int index = 0;
	private String packageName = "";
	int ctrSrvs = 0;
	
	private String[] shortClassNames = new String[0];
	private String[] packageNames = new String[0];
	private String[] processs = new String[0];
	private String[] pids = new String[0];
	private String[] uids = new String[0];
	private String[] serviceStarteds = new String[0];
	private String[] lastActivityTimes = new String[0];
	private String[] codeSizeKBs = new String[0];
	private String[] cacheSizeKBs = new String[0];
	private String[] dataSizeKBs = new String[0];
	private String[] externalDataSizeKBs = new String[0];
	private String[] flags = new String[0];
	
	
	ActivityManager.RunningServiceInfo service = null;
	
	private void requestNextService(){
		if (index == ctrSrvs){
			Util.log(TAG, "ctrSrvs=" + ctrSrvs + " !!!!!!!!!!!!!!!!!!!!!!!!!");
			sendIntent();
			return;
		}
		
		// Kept in a field because saveAppSize reads it later from the asynchronous callback.
		service = services.get(index);
		ComponentName serviceComponent = service.service;
		
		// Several services can share a package, so the same package's sizes may be queried once
		// per service.
		packageName = serviceComponent.getPackageName();
		
		try {
			getSizeOfApp();
		} catch (Exception e) {
			Util.log(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void saveAppSize(){
		// service is null only before the first request; returning here leaves index unchanged.
		if (service == null){
			return;
		}
		
		boolean started = service.started;
		String process = service.process;
		
		ComponentName serviceComponent = service.service;
		String shortClassName = serviceComponent.getShortClassName();
		int pid = service.pid;
		int uid = service.uid;
		int flags = service.flags;
		
		shortClassNames[index] = shortClassName;
		packageNames[index] = packageName;
		processs[index] = process;
		pids[index] = String.valueOf(pid);
		uids[index] = String.valueOf(uid);
		serviceStarteds[index] = String.valueOf(started);
		lastActivityTimes[index] = String.valueOf(SystemClock.uptimeMillis() - service.lastActivityTime);
		
		// Integer division truncates, so 2047 bytes gives "1" and 1023 gives "0".
		codeSizeKBs[index] = codeSize / 1024 + "";
		cacheSizeKBs[index] = cacheSize / 1024 + "";
		dataSizeKBs[index] = dataSize / 1024 + "";
		externalDataSizeKBs[index] = externalDataSize / 1024 + "";
		
		// this. is needed because the local int flags shadows the array field.
		this.flags[index] = String.valueOf(flags);
		
		// index advances only here, so every service must pass through saveAppSize or the chain
		// stops.
		index++;
	}
	
	private void sendIntent(){
		Intent intent = new Intent("DEVICE_SERVICES");
		
		// ctrServices equals the length of every array below; entry i in each belongs to the same
		// service.
		intent.putExtra("ctrServices", ctrSrvs);
		intent.putExtra("shortClassName", shortClassNames);
		intent.putExtra("packageName", packageNames);
		intent.putExtra("process", processs);
		intent.putExtra("pid", pids);
		intent.putExtra("uid", uids);
		intent.putExtra("serviceStarted", serviceStarteds);
		intent.putExtra("lastActivityTime", lastActivityTimes);
		intent.putExtra("codeSizeKB", codeSizeKBs);
		intent.putExtra("cacheSizeKB", cacheSizeKBs);
		intent.putExtra("dataSizeKB", dataSizeKBs);
		intent.putExtra("externalDataSizeKB", externalDataSizeKBs);
		intent.putExtra("flag", flags);
		listener.onHandleIntent(intent);
	}
	
	
 	private void getSizeOfApp() throws Exception {
		codeSize = 0;
		dataSize = 0;
		cacheSize = 0;
		externalDataSize = 0;
		
		try {
			// One permit: blocks until the previous service's callback releases it, keeping
			// queries strictly sequential.
			codeSizeSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		
		try {
			// getPackageSizeInfo is a hidden PackageManager method, so it is looked up by
			// reflection.
			Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			
			// The callback arrives on a binder thread, so the next service is requested from
			// there, not from the AsyncTask thread.
			getPackageSizeInfo.invoke(pm, new Object[] { packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) throws RemoteException {

						codeSize = pStats.codeSize;
						dataSize = pStats.dataSize;
						cacheSize = pStats.cacheSize;
						externalDataSize = pStats.externalDataSize;
						
						
						// Release the semaphore for the next app code call.
						codeSizeSemaphore.release();
						
						saveAppSize();
						requestNextService();
					}
			}});
		} catch (Exception e) {
			// A failed call gives no callback, so the service is stored with sizes 0 and the chain
			// continues here.
			Util.log(TAG, Log.getStackTraceString(e));
			// No callback will come, so release the semaphore here for the next app code call.
			codeSizeSemaphore.release();
			saveAppSize();
			requestNextService();
		}
	}
}
