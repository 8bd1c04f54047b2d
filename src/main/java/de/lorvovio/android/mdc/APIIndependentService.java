package de.lorvovio.android.mdc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's started services; none of them can be bound, so onBind answers null.
 */
public abstract class APIIndependentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
