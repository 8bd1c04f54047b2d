package de.lorvovio.android.mdc;

import android.content.Intent;

/**
 * Receives the result intent of an agent (package sizes, running services).
 */
public interface IntentListener {

    void onHandleIntent(Intent intent);
}
