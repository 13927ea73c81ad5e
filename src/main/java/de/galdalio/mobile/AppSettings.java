/*
 * Builds and drives a settings dialog that shows the app version, toggles automatic update checks,
 * runs manual checks, starts installs through AppUpdater and opens portal pages in a browser.
 * State is split in two places. The "afford_settings" preferences keep the automatic flag, the
 * last check time and the last message. Fields keep the busy flag, the available count and the
 * views of the current dialog. Updater callbacks and button clicks both end in render, which
 * redraws only after show has built the views.
 */
package de.galdalio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public final class AppSettings {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final AppUpdater updater;
    private AlertDialog dialog;
    private TextView status;
    private Button install;
    /**
     * True while a check runs or while the updater reports busy. It blocks overlapping checks and
     * disables the install button.
     */
    private boolean working;
    /**
     * Count from the last finished check, handed unchanged to updater.start. Install is enabled
     * only when it is positive.
     */
    private int available;

    public AppSettings(Activity activity, String appId) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("afford_settings", Context.MODE_PRIVATE);
        // The progress message is stored in preferences, so it still shows after the dialog is
        // closed and reopened.
        updater = new AppUpdater(activity, appId, (message, busy) -> {
            working = busy;
            prefs.edit().putString("message", message).apply(); render();
        });
    }
    // automatic checks run at most once per day
    public void resume() { updater.resume(); if (prefs.getBoolean("automatic", true) && System.currentTimeMillis() - prefs.getLong("checkedAt", 0) > DateUtils.DAY_IN_MILLIS) check(); }
    public void pause() { updater.pause(); }
    private void check() {
        // Returns early so a second tap cannot start an overlapping check. Rendering before the
        // call shows the waiting text at once.
        if (working) return; working = true; render();
        updater.check((count, message) -> {
            available = count; working = false;
            // checkedAt is written only when a check completes, so the daily test in resume counts
            // from there. A check finished at 09:00 makes a resume at 08:59 next day skip, and one
            // at 09:01 check.
            prefs.edit().putLong("checkedAt", System.currentTimeMillis()).putString("message", message).apply();
            render();
        });
    }
    private void render() {
        // status stays null until show runs, so earlier callbacks only update state and
        // preferences.
        if (activity.isDestroyed() || activity.isFinishing() || status == null) return;
        long at = prefs.getLong("checkedAt", 0);
        // The busy text takes precedence over the stored message. A checkedAt of 0 means no check
        // has been recorded.
        status.setText((working ? "Bitte warten …" : prefs.getString("message", "Noch nicht geprüft.")) + "\n" + (at > 0 ? "Zuletzt geprüft: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(at)) : "Noch keine Versionsprüfung."));
        if (install != null) install.setEnabled(available > 0 && !working);
    }
    public void show(String feature, Runnable open) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density); box.setPadding(pad, pad, pad, pad);
        // If the package lookup throws, the label shows an empty version.
        String version = ""; try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        TextView info = new TextView(activity); info.setText("Version " + version + " · Android · direkte Alpha"); info.setTextSize(14); box.addView(info);
        // Dismisses the dialog before running the caller's action.
        if (feature != null) { Button f = new Button(activity); f.setAllCaps(false); f.setText(feature); f.setOnClickListener(v -> { dialog.dismiss(); open.run(); }); box.addView(f); }
        // Only stores the flag, which resume reads on its next call.
        Switch auto = new Switch(activity); auto.setText("Automatisch auf Updates prüfen"); auto.setChecked(prefs.getBoolean("automatic", true)); auto.setPadding(0,pad,0,pad); auto.setOnCheckedChangeListener((b,on)-> prefs.edit().putBoolean("automatic", on).apply()); box.addView(auto);
        // Replaced on each show, so render always targets the newest dialog.
        status = new TextView(activity); status.setTextSize(13); status.setPadding(0,0,0,pad); box.addView(status);
        Button check = new Button(activity); check.setAllCaps(false); check.setText("Jetzt auf Updates prüfen"); check.setOnClickListener(v -> check()); box.addView(check);
        install = new Button(activity); install.setAllCaps(false); install.setText("Update in der App installieren"); install.setOnClickListener(v -> updater.start(available)); box.addView(install);
        TextView legal = new TextView(activity); legal.setText("Updates werden nur aus dem Beispiel-Katalog geladen. Paket, Prüfsumme und Signierer werden vor der Android-Bestätigung geprüft."); legal.setTextSize(12); legal.setPadding(0,pad,0,pad); box.addView(legal);
        // Parallel arrays: each title uses the path at the same index.
        String[] titles = {"Beispiel-Konto · Webzugang", "Apps & Webseiten", "Datenschutz", "Hilfe"}, paths = {"konto", "apps", "datenschutz", "hilfe"};
        // If no app can handle the view intent, a message naming the address is shown instead.
        for (int i = 0; i < titles.length; i++) { final String path = paths[i]; Button b = new Button(activity); b.setAllCaps(false); b.setText(titles[i]); b.setOnClickListener(v -> { dialog.dismiss(); try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/" + path)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception e) { new AlertDialog.Builder(activity).setMessage("Öffne portal.example/" + path + " im Browser.").setPositiveButton("Schließen", null).show(); } }); box.addView(b); }
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        dialog = new AlertDialog.Builder(activity).setTitle("Einstellungen & Updates").setView(scroll).setNegativeButton("Schließen", null).create();
        // Render after show so the status and install state are filled in immediately.
        dialog.show(); render();
    }
}
