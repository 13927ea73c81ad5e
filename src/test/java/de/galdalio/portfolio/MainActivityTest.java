/*
 * Robolectric tests of MainActivity, plus static helpers that the other test classes import. The
 * helpers walk the view tree to find views, tap buttons by their exact label and then drain the
 * main looper, and poll with until() for work that finishes on background threads. The tests drive
 * the home screen, help and settings dialogs, the browser handoff rules, asset serving and script
 * injection in the in-app WebView, export and import through document intents, the page's file
 * chooser and clearing local data. Most checks read Robolectric shadows rather than what the
 * screen draws.
 */
package de.galdalio.portfolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "https://appassets.androidplatform.net/assets/web/index.html";

    /**
     * setup() runs the activity through create, start, resume and visible, so its layout exists
     * when this returns.
     */
    public static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }
    public static MainActivity start() { return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
    /**
     * Depth-first, parent before children, including the root itself when it matches.
     */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }
    public static Button button(View root, String label) {
        // Needs an exact label; a missing button fails the test with the label in the message
        // instead of a null pointer.
        for (Button b : views(root, Button.class)) if (label.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + label);
    }
    /**
     * Idling the main looper runs whatever the click posted, such as showing a dialog, before the
     * test looks.
     */
    public static void tap(View root, String label) { button(root, label).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    public static View content(Activity activity) { return activity.findViewById(android.R.id.content); }
    /**
     * Casts the latest dialog; a non-alert dialog here fails with ClassCastException.
     */
    public static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }
    static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    /** Lets background threads finish and runs what they post to the UI thread. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of about 20 ms, roughly ten seconds, idling the main looper each time
        // so results posted from background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        // Checks once more after the loop, so a condition still false after the last round fails
        // the test.
        assertTrue(done.getAsBoolean());
    }
    static WebView web(Activity activity) { return views(content(activity), WebView.class).get(0); }
    static WebView openApp() { MainActivity activity = start(); tap(content(activity), "In der App öffnen"); return web(activity); }
    /**
     * Returns the dialog's decor view so views, texts, tap and button can search the settings
     * dialog like any layout.
     */
    public static View settings(Activity activity) { tap(content(activity), "Einstellungen & Updates"); return dialog().getWindow().getDecorView(); }
    /**
     * Opens the app menu and picks a list entry by index; the tests use 0 for export, 1 for import
     * and 4 for deleting data.
     */
    static void menu(WebView web, int item) { tap(content((Activity) web.getContext()), "App-Menü"); shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * A minimal main-frame GET with no headers; only the URL and the gesture flag vary.
     */
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startShowsHome() {
        MainActivity activity = start();
        // Only checks that the logo has a drawable, not which one.
        assertNotNull(views(content(activity), ImageView.class).get(0).getDrawable());
        assertTrue(texts(content(activity)).containsAll(List.of("AffordMonsters", "In der App öffnen", "Startbildschirm-Widget hinzufügen", "Einstellungen & Updates", "Web-Version öffnen ↗", "Hilfe & Daten")));
    }

    @Test public void helpShowsDialog() {
        tap(content(start()), "Hilfe & Daten");
        assertTrue(dialog().isShowing());
        assertEquals("Hilfe & Daten", title(dialog()));
    }

    @Test public void webVersionOpensBrowserOnlyForApprovedAddresses() {
        MainActivity activity = start();
        tap(content(activity), "Web-Version öffnen ↗");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://monsters.sampleworks.example", browser.getDataString());
        // The session extra turns the plain view intent into a Custom Tabs request.
        assertTrue(browser.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        tap(content(activity), "In der App öffnen");
        WebView web = web(activity);
        // Returning true means the WebView must not load the address; the toast explains why and
        // no browser starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertEquals("Diese Adresse ist nicht freigegeben.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The bundled page returns false, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(PAGE, true)));

        // With activity checking on, starting an intent no activity can handle throws
        // ActivityNotFoundException, which the app answers with the Browser öffnen dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://monsters.sampleworks.example/a", true));
        assertEquals("Browser öffnen", title(dialog()));
    }

    @Test public void settingsShowVersionSwitchAndLinks() {
        MainActivity activity = start();
        View box = settings(activity);
        assertTrue(texts(box).contains("Version 0.4.0 · Android · direkte Alpha"));
        Switch automatic = views(box, Switch.class).get(0);
        // Automatic checks are on by default; one click stores false under automatic in
        // afford_settings.
        assertTrue(automatic.isChecked());
        automatic.performClick();
        assertFalse(activity.getSharedPreferences("afford_settings", 0).getBoolean("automatic", true));
        tap(box, "Datenschutz");
        assertEquals("https://portal.example/datenschutz", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void openAppServesBundledPagesOnly() throws Exception {
        WebView web = openApp();
        MainActivity activity = (MainActivity) web.getContext();
        assertTrue(texts(content(activity)).containsAll(List.of("‹ Übersicht", "App-Menü")));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // Intercepted asset responses carry status 200, the type from the file ending, nosniff and
        // a content security policy, with the asset's exact bytes as body.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(PAGE, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertArrayEquals(activity.getAssets().open("web/index.html").readAllBytes(), page.getData().readAllBytes());
        WebResourceResponse other = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://elsewhere.example/x.js", false));
        // Anything outside the bundled assets gets 403 with an empty body, read() giving -1 at
        // once.
        assertEquals(403, other.getStatusCode());
        assertEquals(-1, other.getData().read());

        // A finished load of a foreign address injects no script; only the bundled page gets the
        // config and export hook.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://elsewhere.example/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        String injected = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(injected.startsWith("window.AffordNativeConfig={\"id\":\"affordmonsters\""));
        assertTrue(injected.contains("window.affordExportLocal"));

        // The first back returns from the page to the home screen; only the second finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(texts(content(activity)).contains("Einstellungen & Updates"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void exportAsksForPlaceAndWritesBytes() throws Exception {
        WebView web = openApp();
        MainActivity activity = (MainActivity) web.getContext();
        menu(web, 0);
        // Menu entry 0 asks the page to export through its own hook, guarded so a missing hook
        // does nothing.
        assertEquals("window.affordExportLocal&&window.affordExportLocal()", shadowOf(web).getLastEvaluatedJavascript());
        // The page reports the exported file back through the AffordFiles interface, which the
        // test calls directly as the page would.
        MainActivity.Exports files = (MainActivity.Exports) shadowOf(web).getJavascriptInterface("AffordFiles");

        AlertDialog menu = dialog();
        files.save("sicherung.json", "text/html", "e30=");
        shadowOf(Looper.getMainLooper()).idle();
        // text/html is not an export type, so save shows nothing and the menu stays the latest
        // dialog.
        assertSame(menu, dialog());

        byte[] backup = "{\"format\":\"affordapps-backup\"}".getBytes(StandardCharsets.UTF_8);
        // The ../ prefix is dropped by Policy.filename, so the create-document title is the bare
        // name.
        files.save("../affordmonsters-sicherung.json", "application/json", Base64.encodeToString(backup, Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Datei exportieren?", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("affordmonsters-sicherung.json", create.getStringExtra(Intent.EXTRA_TITLE));

        Uri place = Uri.parse("content://documents/sicherung.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(place));
        // The decoded bytes, not the Base64 text, are written to the chosen document.
        assertArrayEquals(backup, written.toByteArray());
        assertEquals("Datei gespeichert.", ShadowToast.getTextOfLatestToast());
        files.error("Speicher voll");
        // Like save, error shows its result only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speicher voll", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the open-document intent after answering it with a file URI to a temp file holding
     * the given JSON.
     */
    static Intent importFile(WebView web, String json) throws Exception {
        menu(web, 1);
        Intent open = shadowOf((Activity) web.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        File file = File.createTempFile("backup", ".json");
        Files.writeString(file.toPath(), json);
        shadowOf((Activity) web.getContext()).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return open;
    }

    @Test public void importAcceptsOnlyThisAppsBackup() throws Exception {
        WebView web = openApp();
        String backup = "{\"format\":\"affordapps-backup\",\"version\":1,\"appId\":\"affordmonsters\",\"data\":{\"notes\":\"Hallo\"}}";
        importFile(web, backup);
        // The file is read and checked before the confirmation appears, hence until() rather than
        // a single idle.
        until(() -> ShadowDialog.getLatestDialog() != null && "Sicherung übernehmen?".equals(title(dialog())));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The backup reaches the page as an escaped JSON string parsed inside the injected call.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("affordImportLocal(JSON.parse(\"{\\\"format\\\""));

        // Only the appId changes, so this shows a backup for another app is refused with the same
        // message as an oversized one.
        importFile(web, backup.replace("\"affordmonsters\"", "\"affordother\""));
        until(() -> "Sicherung ungültig oder größer als 8 MB.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void pageFilePickerReturnsChoiceOrNull() {
        WebView web = openApp();
        MainActivity activity = (MainActivity) web.getContext();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true tells the WebView the app will answer the callback later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Uri picture = Uri.parse("content://pictures/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, answers.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the callback with null, so the page is not left waiting.
        assertNull(answers.get(1));
    }

    @Test public void deleteClearsDataAndReloads() {
        WebView web = openApp();
        // Marks the page as finished before opening the delete entry, as a loaded page would.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        menu(web, 4);
        assertEquals("Lokale Daten löschen?", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the WebView cache and reloads the bundled index page.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
