/*
 * Passes each broadcast it receives, unchanged and with its context, straight to
 * AppUpdater.receive; it keeps no state itself.
 */
package de.galdalio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the PackageInstaller session results that AppUpdater asks for and hands them back to it.
 */
public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { AppUpdater.receive(context, intent); }
}
