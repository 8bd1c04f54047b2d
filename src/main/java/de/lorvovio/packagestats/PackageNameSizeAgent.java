package de.lorvovio.packagestats;

import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import de.lorvovio.android.mdc.IntentListener;
import de.lorvovio.android.mdc.Util;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

/**
 * Queries code, cache, data and external sizes for each given package, one at a time, then hands
 * one intent to the listener.
 */
public class PackageNameSizeAgent extends AsyncTask<Void, Void, Void> {
	private PackageManager pm;
	
	public static final String TAG = "JLO PACKAGES";
	
	private IntentListener listener;
	
	
	
	public PackageNameSizeAgent(PackageManager pm, String[] allPackages, IntentListener listener){
		this.allPackages = allPackages;
		this.pm = pm;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		prepareAllPackages();
		// Only the first query starts here; each later one is chained from the stats callback, so
		// doInBackground can return before most results arrive.
		requestNextPackage();
		
		return null;
	}
	
	String[] allPackages = new String[0];
	/**
	 * One permit: acquire blocks until the previous package's callback releases it, keeping
	 * queries strictly sequential.
	 */
	final Semaphore codeSizeSemaphore = new Semaphore(1, true);
	
	private void prepareAllPackages(){
		// With no packages, ctrPkgs is 0 and requestNextPackage sends an intent with empty arrays
		// at once.
		ctrPkgs = allPackages.length;
		
		codeSizeKBs = new String[ctrPkgs];
		cacheSizeKBs = new String[ctrPkgs];
		dataSizeKBs = new String[ctrPkgs];
		externalDataSizeKBs = new String[ctrPkgs];
	}
	
	
	private int index = 0;
	private String packageName = "";
	int ctrPkgs = 0;
	
	private void requestNextPackage(){
		if (index == ctrPkgs){
			sendIntent();
			return;
		}
		
		packageName = allPackages[index];
		
		try {
			getSizeOfApp();
		} catch (Exception e) {
			Util.log(TAG, Log.getStackTraceString(e));
		}
	}
	
	long codeSize = 0;
	long dataSize = 0;
	long cacheSize = 0;
	long externalDataSize = 0;
	
	private String[] codeSizeKBs = new String[0];
	private String[] cacheSizeKBs = new String[0];
	private String[] dataSizeKBs = new String[0];
	private String[] externalDataSizeKBs = new String[0];
	
	
	private void saveAppSize(){
		// Integer division truncates, so 2047 bytes gives "1" and 1023 gives "0".
		codeSizeKBs[index] = codeSize / 1024 + "";
		cacheSizeKBs[index] = cacheSize / 1024 + "";
		dataSizeKBs[index] = dataSize / 1024 + "";
		externalDataSizeKBs[index] = externalDataSize / 1024 + "";
		// index advances only here, so every package must pass through saveAppSize or the chain
		// stops.
		index++;
	}
	
	
	private void sendIntent(){
		Intent intent = new Intent("APP_PACKAGENAME_SIZES");
		
		// All arrays are parallel: entry i in each belongs to allPackages[i].
		intent.putExtra("packageName", allPackages);
		intent.putExtra("codeSizeKB", codeSizeKBs);
		intent.putExtra("cacheSizeKB", cacheSizeKBs);
		intent.putExtra("dataSizeKB", dataSizeKBs);
		intent.putExtra("externalDataSizeKB", externalDataSizeKBs);
		listener.onHandleIntent(intent);
	}
	
	
 	private void getSizeOfApp() throws Exception {
		codeSize = 0;
		dataSize = 0;
		cacheSize = 0;
		externalDataSize = 0;
		
		try {
			codeSizeSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		
		try {
			// getPackageSizeInfo is a hidden PackageManager method, so it is looked up by
			// reflection.
			Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			
			// The callback arrives on a binder thread, so later packages are requested from there,
			// not from the AsyncTask thread.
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
						requestNextPackage();
					}
			}});
		} catch (Exception e) {
			// A failed call gives no callback, so the package is stored with sizes 0 and the chain
			// continues here.
			Util.log(TAG, Log.getStackTraceString(e));
			// No callback will come, so release the semaphore here for the next app code call.
			codeSizeSemaphore.release();
			saveAppSize();
			requestNextPackage();
		}
	}
}
