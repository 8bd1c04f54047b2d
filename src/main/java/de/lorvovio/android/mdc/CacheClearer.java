package de.lorvovio.android.mdc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Asks the package manager to delete the cache files of every installed app, then stops itself.
 * The deletions run in the package manager; their results are only logged.
 */
public class CacheClearer extends Service {

    private static final String TAG = "CacheClearer";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = Util.getAllInstalledPackages(pm);
        Util.log(TAG, "Clearing the cache of " + packages.size() + " packages");
        for (ApplicationInfo info : packages) {
            clearCache(pm, info.packageName);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void clearCache(PackageManager pm, String packageName) {
        try {
            // deleteApplicationCacheFiles is a hidden PackageManager method, so it is looked up by
            // reflection.
            Method deleteApplicationCacheFiles = pm.getClass().getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);

            deleteApplicationCacheFiles.invoke(pm, new Object[] { packageName, new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                    Util.log(TAG, "Cache of " + packageName + " cleared: " + succeeded);
                }
            }});
        } catch (Exception e) {
            Util.log(TAG, Log.getStackTraceString(e));
        }
    }
}
