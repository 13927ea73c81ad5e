/*
 * Hosts a bundled web app in a WebView and wraps it with a native start screen, an action menu and
 * a file bridge. Each screen replaces the children of one vertical root layout, whose padding
 * follows the system bar, cutout and keyboard insets. Requests for app assets are answered from
 * the APK's assets with fixed headers. Every other request gets an empty 403. Pages call the
 * AffordFiles bridge to save files through a confirmation dialog and the system create-document
 * picker. Backups come back through the open-document picker, are checked on a worker thread and
 * are handed to the page; request codes route each picker result in onActivityResult.
 */
package de.galdalio.portfolio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.galdalio.mobile.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * onActivityResult dispatches on these request codes, so the three values must stay distinct.
     */
    private static final int IMPORT_FILE = 63;
    private static final int OPEN_FILE = 61;
    private static final int SAVE_FILE = 62;
    /**
     * Two equal literals are compared, so this is always true and each colour constant below takes
     * its first operand.
     */
    private static final boolean MONSTERS = "affordmonsters".equals("affordmonsters");
    private static final int INK = MONSTERS ? 0xFFF4F0E7 : 0xFF173B30;
    private static final int CREAM = MONSTERS ? 0xFF111426 : 0xFFF6F7F2;
    private static final int RUBY = MONSTERS ? 0xFFEDC68D : 0xFF7B1117;

    /**
     * Created on first entry to the web screen and kept while the home screen is shown, so page
     * state and history survive switching; onDestroy destroys it and sets it to null.
     */
    private WebView web;
    /**
     * Pending file-input callback from the page; a new chooser, a picker result or onDestroy
     * answers it, with null when nothing was picked.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Bytes waiting for the save picker; exporting blocks a second export while a dialog or picker
     * is open, and clearExport resets both fields.
     */
    private byte[] pendingBytes;
    private boolean exporting;
    private LinearLayout root, body;
    private AppSettings settings;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the limit for decoded exports and imported backups and
     * the 8 MB named in the user messages.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new AppSettings(this, "affordmonsters");
        getWindow().setStatusBarColor(CREAM);
        getWindow().setNavigationBarColor(CREAM);
        // On API 30 and later the window draws behind the system bars, and the inset listener
        // below supplies the padding instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // Because MONSTERS is true, this passes 0 and leaves both light-bar flags cleared.
        getWindow().getDecorView().setSystemUiVisibility(MONSTERS ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CREAM);
        setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The IME type is included so the bottom padding grows by the keyboard height and
                // the web view shrinks above the keyboard.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Forces one inset pass right away, so the padding is set before any inset change arrives.
        root.requestApplyInsets();
        // A launch intent with the boolean extra open=true skips the home screen.
        if (getIntent().getBooleanExtra("open", false)) openMain(); else home();
    }
    /**
     * setIntent makes later getIntent calls see the newest intent; an intent without the extra
     * leaves the current screen unchanged.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent.getBooleanExtra("open", false)) openMain(); }

    /**
     * Converts dp to pixels with rounding; for example, 52 dp at density 2.75 gives 143 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * setTextSize without a unit uses sp; the extra line spacing is added in pixels derived from 3
     * dp.
     */
    private TextView text(String s, int size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(8), 0, dp(8)); t.setLineSpacing(dp(3), 1f); return t; }
    /**
     * With MONSTERS true, every button gets this rounded, stroked background in place of the theme
     * default.
     */
    private Button button(String s, Runnable r) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(INK); b.setTextSize(15); b.setMinHeight(dp(52)); if (MONSTERS) { GradientDrawable background = new GradientDrawable(); background.setColor(0xFF28243D); background.setCornerRadius(dp(8)); background.setStroke(dp(1), 0xFF5A4B6A); b.setBackground(background); b.setPadding(dp(12), dp(8), dp(12), dp(8)); } b.setOnClickListener(v -> r.run()); return b; }

    /**
     * Rebuilds the whole start screen on each call and reassigns body; removeAllViews also
     * detaches the web view without destroying it.
     */
    private void home() {
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(24), dp(22), dp(24), dp(30)); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ImageView icon = new ImageView(this); icon.setImageResource(getResources().getIdentifier("app_icon", "drawable", getPackageName())); icon.setContentDescription("AffordMonsters Logo"); body.addView(icon, new LinearLayout.LayoutParams(dp(58), dp(58)));
        TextView kicker = text("SAMPLEWORKS · ANDROID ALPHA", 11, RUBY); kicker.setLetterSpacing(.13f); body.addView(kicker);
        TextView title = text("AffordMonsters", 32, INK); title.setTypeface(null, Typeface.BOLD); body.addView(title);
        body.addView(text("Affordia mit gemalten Monstern, Händlern und Landschaften entdecken.", 17, INK));
        body.addView(button("In der App öffnen", this::openMain));
        body.addView(text("Läuft mit gebündelten Inhalten auf diesem Gerät, auch offline. Daten werden im App-Speicher gesichert. Kein automatischer Abgleich mit der Website.", 14, MONSTERS ? 0xFFBCB0CC : 0xFF52665B));
        body.addView(button("Startbildschirm-Widget hinzufügen", this::pinWidget));
        body.addView(button("Einstellungen & Updates", () -> settings.show(null, null)));
        body.addView(button("Web-Version öffnen ↗", () -> openBrowser("https://monsters.sampleworks.example")));
        body.addView(button("Hilfe & Daten", this::help));
        body.addView(text("Version 0.4.0 · Lokale Android-App\nInstallations- und Gerätetest dieser Alpha stehen noch aus.", 12, MONSTERS ? 0xFFBCB0CC : 0xFF52665B));
    }
    /**
     * Entering the app always means the local web screen.
     */
    private void openMain() { local(); }
    private void openBrowser(String url) {
        // Only addresses accepted by Policy.web leave the app; a rejected address only shows a
        // toast.
        if (!Policy.web(url)) { toast("Diese Adresse ist nicht freigegeben."); return; }
        // If no activity can handle the intent, or the launch fails for any other reason, a dialog
        // shows the address for manual opening.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            Bundle options = new Bundle();
            // The Custom Tabs session extra with a null binder and the toolbar colour ask a
            // supporting browser for a custom tab coloured INK; other browsers ignore these
            // extras.
            options.putBinder("android.support.customtabs.extra.SESSION", null);
            options.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", INK);
            intent.putExtras(options);
            startActivity(intent);
        } catch (Exception e) { new AlertDialog.Builder(this).setTitle("Browser öffnen").setMessage("Öffne " + url + " in deinem Browser.").setPositiveButton("Schließen", null).show(); }
    }
    private void pinWidget() {
        AppWidgetManager manager = getSystemService(AppWidgetManager.class);
        // requestPinAppWidget returns true only when the launcher accepts the request; a null
        // manager, lack of support or a false result falls through to the manual instructions.
        if (manager != null && manager.isRequestPinAppWidgetSupported() && manager.requestPinAppWidget(new ComponentName(this, EntryWidget.class), null, null)) return;
        new AlertDialog.Builder(this).setTitle("Dein Startbildschirm-Widget").setMessage("Freie Stelle auf dem Startbildschirm gedrückt halten → Widgets → AffordMonsters. Das Widget zeigt nur den App-Namen und öffnet den Arbeitsbereich.").setPositiveButton("Verstanden", null).show();
    }
    private void help() { new AlertDialog.Builder(this).setTitle("Hilfe & Daten").setMessage("Daten bleiben im App-Speicher dieses Geräts. Im App-Menü kannst du Daten exportieren, Sicherungen wieder einlesen und lokale Daten löschen. Die Sicherung ist unverschlüsseltes JSON. Einzelne Dateien und Sicherungen dürfen bis zu 8 MB groß sein. Android fragt nach dem Speicherort. Eine Deinstallation entfernt die lokalen Daten; exportiere sie vorher. Eine Website-Sitzung wird nicht übernommen.").setPositiveButton("Schließen", null).show(); }

    /**
     * The order matters: create the web view once, clear root, then add the bar. Next, detach the
     * web view from any old parent, because addView throws if a view still has one. A weight of 1
     * lets it fill the remaining height. The start page loads only when no URL exists yet, so
     * returning keeps the current page.
     */
    private void local() {
        if (web == null) createWeb();
        root.removeAllViews();
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setPadding(dp(8), 0, dp(8), 0);
        bar.addView(button("‹ Übersicht", this::home), new LinearLayout.LayoutParams(0, dp(52), 1));
        bar.addView(button("App-Menü", this::localMenu), new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(bar);
        if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (web.getUrl() == null) web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
    }
    /**
     * Item indexes 0 to 5 follow the array order, so reordering the labels needs the same change
     * in the branches; the final else handles index 5. The && guards make the page calls do
     * nothing when the function is undefined. Deleting stops loading, wipes all WebStorage data,
     * clears the cache including disk files and then reloads the start page.
     */
    private void localMenu() {
        new AlertDialog.Builder(this).setTitle("AffordMonsters").setItems(new String[]{"Daten exportieren","Sicherung einlesen","Einstellungen & Updates","Hilfe & Daten","Lokale Daten löschen","Web-Version öffnen"}, (menu, item)->{
            if (item==0) web.evaluateJavascript("window.affordExportLocal&&window.affordExportLocal()", null);
            else if (item==1) { Intent f = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"); try { startActivityForResult(f, IMPORT_FILE); } catch (Exception e) { toast("Keine Dateiauswahl verfügbar."); } }
            else if (item==2) settings.show(null, null);
            else if (item==3) help();
            else if (item==4) new AlertDialog.Builder(this).setTitle("Lokale Daten löschen?").setMessage("Spielstand beziehungsweise Finanzdaten und Belege in dieser App werden gelöscht. Exportierte Dateien bleiben erhalten.").setNegativeButton("Abbrechen", null).setPositiveButton("Daten löschen", (dialog, which)->{ web.stopLoading(); WebStorage.getInstance().deleteAllData(); web.clearCache(true); web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html"); }).show();
            else openBrowser("https://monsters.sampleworks.example");
        }).show();
    }
    /**
     * Turns off file and content access, mixed content and geolocation, and keeps pinch zoom
     * without on-screen zoom buttons.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createWeb() {
        web = new WebView(this); WebView.setWebContentsDebuggingEnabled(false);
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setGeolocationEnabled(false); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        // Every page in this WebView can reach the bridge, so save checks again on the UI thread
        // that the current URL is an asset page.
        web.addJavascriptInterface(new Exports(), "AffordFiles");
        web.setWebViewClient(new WebViewClient() {
            // Any URL that Policy.asset maps to an asset path is served from the APK with a CSP
            // and nosniff header. An asset that fails to open falls through to the same empty 403
            // as every other URL, so no request reaches the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { String asset = Policy.asset(request.getUrl().toString()); if (asset != null) try { HashMap<String, String> header = new HashMap<>(); header.put("Content-Security-Policy", "default-src 'self' blob: data:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; connect-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'"); header.put("X-Content-Type-Options", "nosniff"); return new WebResourceResponse(Policy.mime(asset), "UTF-8", 200, "OK", header, getAssets().open(asset)); } catch (IOException ignored) {} return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0])); }
            // Asset navigations load in place and pass through the interceptor. All other
            // navigations are cancelled, and only user-gesture main-frame ones go to openBrowser,
            // which still applies Policy.web.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (Policy.asset(request.getUrl().toString()) != null) return false; if (request.isForMainFrame() && request.hasGesture()) openBrowser(request.getUrl().toString()); return true; }
            @Override public void onPageFinished(WebView view, String url) {
                // Runs only on asset pages; the config object is assigned before the script so the
                // script sees it when it starts.
                if (Policy.asset(url) == null) return;
                // native-tools.js is read with a 256,000-byte cap; any read, JSON or size failure
                // shows one toast.
                try { String script = readText(getAssets().open("native-tools.js"), 256_000); view.evaluateJavascript("window.AffordNativeConfig=" + new JSONObject().put("id", "affordmonsters").put("mode", "affordmonsters").toString() + ";" + script, null); } catch (Exception e) { toast("Dateiwerkzeuge konnten nicht geladen werden."); }
            }
            // Every certificate error cancels the load, with no way to proceed.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
        });
        // Only one chooser can be pending, so an older callback is answered with null before it is
        // replaced. If the picker cannot start, the callback is dropped and false is returned.
        // Every permission request, such as camera or microphone, is denied.
        web.setWebChromeClient(new WebChromeClient() { @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) { if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = cb; try { startActivityForResult(p.createIntent(), OPEN_FILE); return true; } catch (Exception e) { fileCallback = null; toast("Keine Dateiauswahl verfügbar."); return false; } } @Override public void onPermissionRequest(PermissionRequest r) { r.deny(); } });
    }
    /**
     * The limit is checked before each chunk is written. For example, with max 256,000 and full 16
     * KiB reads, 15 chunks reach 245,760, and a 16th would reach 262,144 and throw. UTF-8 decoding
     * runs only at the end, so characters split across buffers decode correctly.
     */
    private static String readText(InputStream input, int max) throws IOException { try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[16 * 1024]; int count; while ((count = source.read(buffer)) != -1) { if (output.size() + count > max) throw new IOException("Datei ist zu groß."); output.write(buffer, 0, count); } return new String(output.toByteArray(), StandardCharsets.UTF_8); } }
    /**
     * Called after every save outcome, a cancelled dialog, a failed picker launch and onDestroy.
     */
    private void clearExport() { pendingBytes = null; exporting = false; }
    /**
     * On save, "wt" truncates the chosen document, and clearExport runs whatever the result. On
     * import, the file is read and parsed on a worker thread. It must name this app, format and
     * version 1, and replacing data still needs confirmation on the UI thread. JSONObject.quote
     * embeds the text as a JavaScript string for JSON.parse, and any failure shows one toast.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // parseResult gives null on cancel, so the page's callback is always answered; an
        // OPEN_FILE result with no pending callback is ignored.
        if (request == OPEN_FILE && fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; }
        else if (request == SAVE_FILE) { if (result == RESULT_OK && data != null && data.getData() != null && pendingBytes != null) try (OutputStream o = getContentResolver().openOutputStream(data.getData(), "wt")){ if (o == null) throw new IOException(); o.write(pendingBytes); toast("Datei gespeichert."); } catch (Exception e) { toast("Datei konnte nicht gespeichert werden."); } clearExport(); }
        else if (request == IMPORT_FILE && result == RESULT_OK && data != null && data.getData() != null && web != null) { Uri uri=data.getData(); new Thread(() -> { try { String json=readText(getContentResolver().openInputStream(uri), MAX_BYTES); JSONObject backup=new JSONObject(json); if (!"affordapps-backup".equals(backup.optString("format")) || backup.optInt("version")!=1 || !"affordmonsters".equals(backup.optString("appId"))) throw new IOException("Die Sicherung gehört zu einer anderen App."); runOnUiThread(() -> { if (isFinishing() || web==null) return; new AlertDialog.Builder(this).setTitle("Sicherung übernehmen?").setMessage("Die lokalen Daten dieser App werden durch die gewählte Sicherung ersetzt. Exportiere den bisherigen Stand vorher, wenn du ihn behalten möchtest.").setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", (dialog, which)->web.evaluateJavascript("window.affordImportLocal&&window.affordImportLocal(JSON.parse(" + JSONObject.quote(json) + "))", null)).show(); }); } catch (Exception e) { runOnUiThread(() -> toast("Sicherung ungültig oder größer als 8 MB.")); } }, "Sampleworks-Import").start(); }
    }
    /**
     * All messages use the long duration.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
    /**
     * The web view resumes after super.onResume, and onPause pauses it before super.onPause.
     */
    @Override protected void onResume() { super.onResume(); if (settings != null) settings.resume(); if (web!=null) web.onResume(); }
    @Override protected void onPause() { if (settings != null) settings.pause(); if (web!=null) web.onPause(); super.onPause(); }
    /**
     * A web view that still has a parent means the web screen is showing: page history goes back
     * first, then the home screen shows, and only the home screen leaves the activity.
     */
    @Override public void onBackPressed() { if (web!=null && web.getParent()!=null && web.canGoBack()) web.goBack(); else if (web!=null && web.getParent()!=null) home(); else super.onBackPressed(); }
    /**
     * Setting web to null makes a late import dialog or export callback return early; the
     * interface is removed before destroy.
     */
    @Override protected void onDestroy() { clearExport(); if (fileCallback != null) fileCallback.onReceiveValue(null); if (web!=null) { web.removeJavascriptInterface("AffordFiles"); web.destroy(); web=null; } super.onDestroy(); }
    /**
     * Bridge calls arrive off the UI thread, so dialog and state work is posted with
     * runOnUiThread. At most 12,582,912 Base64 characters are accepted, which decode to at most
     * 9,437,184 bytes, and the 8 MB check then applies. A null string, a disallowed MIME type or
     * bad Base64 is dropped silently. While exporting is true, another save is ignored; both
     * dialog buttons and back-cancel reset the state.
     */
    public final class Exports { @JavascriptInterface public void save(String filename, String mime, String base64) { if (base64 == null || base64.length() > 12 * 1024 * 1024 || !Policy.exportMime(mime)) return; final byte[] data; try { data = Base64.decode(base64, Base64.DEFAULT); } catch (Exception e) { return; } if (data.length > MAX_BYTES) { error("Die Datei darf höchstens 8 MB groß sein."); return; } runOnUiThread(() -> { if (isFinishing() || web == null || Policy.asset(web.getUrl()) == null || exporting) return; exporting = true; pendingBytes = data; new AlertDialog.Builder(MainActivity.this).setTitle("Datei exportieren?").setMessage(Policy.filename(filename) + "\n\nDie Datei wird am von dir gewählten Ort gespeichert.").setNegativeButton("Abbrechen", (dialog, which)->clearExport()).setOnCancelListener(dialog->clearExport()).setPositiveButton("Speicherort wählen", (dialog, which)->{ try{ startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, Policy.filename(filename)), SAVE_FILE); }catch(Exception e){clearExport(); toast("Keine Dateiauswahl verfügbar.");} }).show(); }); }
      /**
       * A null message gets a generic text, and longer messages are cut to 200 characters.
       */
      @JavascriptInterface public void error(String message) { runOnUiThread(() -> toast(message == null ? "Export fehlgeschlagen." : message.substring(0, Math.min(message.length(), 200)))); } }
}
