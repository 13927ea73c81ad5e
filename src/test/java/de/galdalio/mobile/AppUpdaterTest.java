/*
 * Robolectric tests of the in-app update flow against a local HubServer that serves files from a
 * temp folder. Setup makes the installed package report the fixture signer, places the fixture APK
 * under downloads and writes a release record pointing at it. Each test rewrites that record
 * through release() to change the version code, signer or digest, then drives the settings dialog
 * with MainActivityTest's helpers. Installer results are simulated by broadcasting to
 * UpdateResultReceiver, and a registered session callback records which sessions were created and
 * finished.
 */
package de.galdalio.mobile;

import static de.galdalio.portfolio.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import de.galdalio.portfolio.MainActivity;
import de.galdalio.stubs.HubServer;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    static final String PACKAGE = "de.galdalio.monsters";
    static final Path APK = Path.of("target/fixtures/update.apk");
    Path folder;
    HubServer hub;
    String signer, apkSha256;
    /**
     * Copy-on-write lists, because until() reads them on the test thread while the session
     * callback may be adding ids.
     */
    final List<Integer> created = new CopyOnWriteArrayList<>(), finished = new CopyOnWriteArrayList<>();

    /**
     * Runs before every test, so each test starts with a fresh folder, a release with versionCode
     * 5 and matching signer and digest.
     */
    @Before public void serveCatalogue() throws Exception {
        folder = Files.createTempDirectory("hub");
        hub = new HubServer(folder, Path.of("target/fixtures/hub.p12"), "fixtures", 443);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/fixtures/signer.p12")) { keys.load(input, "fixtures".toCharArray()); }
        byte[] certificate = keys.getCertificate("signer").getEncoded();
        // The release's signerSha256 is compared with this lowercase hex digest of the signer
        // certificate.
        signer = sha256(certificate);
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature(certificate)});
        // Makes the app's own installed package report this certificate, so a release signed by it
        // counts as confirmed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signing;
        Files.createDirectories(folder.resolve("downloads/affordmonsters"));
        Files.copy(APK, folder.resolve("downloads/affordmonsters/affordmonsters-0.5.0.apk"));
        apkSha256 = sha256(Files.readAllBytes(APK));
        // Writes the release only after the APK is copied, so its digest matches the served file.
        release(5, signer, apkSha256);
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) { created.add(id); }
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) { finished.add(id); }
        });
    }
    @After public void stop() { hub.close(); }

    static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * Overwrites the single release record that the hub serves at
     * /api/apps/releases/affordmonsters; only versionCode, signer and digest vary between calls.
     */
    void release(int versionCode, String signerSha256, String sha256) throws Exception {
        JSONObject android = new JSONObject().put("packageId", PACKAGE).put("status", "Alpha").put("channel", "direct-alpha")
                .put("versionCode", versionCode).put("version", "0.5.0").put("url", "https://hub.example/downloads/affordmonsters/affordmonsters-0.5.0.apk")
                .put("sha256", sha256).put("signerSha256", signerSha256);
        Path file = folder.resolve("api/apps/releases/affordmonsters");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new JSONObject().put("appId", "affordmonsters").put("platforms", new JSONObject().put("android", android)).toString());
    }
    /**
     * Prefix match, so a label such as Update verfügbar: 0.5.0 is found even when more text
     * follows it.
     */
    static boolean shows(View box, String text) { for (TextView t : views(box, TextView.class)) if (t.getText().toString().startsWith(text)) return true; return false; }
    /**
     * Imitates the installer's result by sending an explicit broadcast to UpdateResultReceiver
     * with the session id, status and optional confirmation intent.
     */
    static void installerSends(int session, int status, Intent confirmation) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), UpdateResultReceiver.class).setAction(AppUpdater.ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
    }

    @Test public void checkReportsUpdateCurrentOrUnconfirmed() throws Exception {
        View box = settings(start());
        // The first check runs automatically at start; waiting for the wait message to disappear
        // keeps the manual check from overlapping it.
        until(() -> !shows(box, "Bitte warten"));
        tap(box, "Jetzt auf Updates prüfen");
        until(() -> shows(box, "Update verfügbar: 0.5.0"));
        assertTrue(button(box, "Update in der App installieren").isEnabled());

        // Version code 4 is not newer, so the same catalogue reports the app as current and
        // disables install.
        release(4, signer, apkSha256);
        tap(box, "Jetzt auf Updates prüfen");
        until(() -> shows(box, "Deine Version ist aktuell."));
        assertFalse(button(box, "Update in der App installieren").isEnabled());

        // A signer digest that differs from the installed package's leaves the version unconfirmed
        // rather than offering the update.
        release(5, sha256(new byte[1]), apkSha256);
        tap(box, "Jetzt auf Updates prüfen");
        until(() -> shows(box, "Der Versionsstand konnte gerade nicht bestätigt werden."));
        assertFalse(button(box, "Update in der App installieren").isEnabled());
    }

    @Test public void resumeChecksOncePerDay() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The timestamp is stored once the automatic check at start has completed.
        until(() -> app.get().getSharedPreferences("afford_settings", 0).getLong("checkedAt", 0) > 0);
        assertEquals(List.of("/api/apps/releases/affordmonsters"), hub.requests);
        app.pause().resume();
        // Gives any check started by resume time to reach the hub before the request count is
        // compared.
        Thread.sleep(200);
        assertEquals(1, hub.requests.size());
    }

    @Test public void installAsksPermissionThenCommitsCheckedDownload() throws Exception {
        MainActivity activity = start();
        PackageManager manager = activity.getPackageManager();
        // Without install permission, tapping install opens the unknown-sources settings for this
        // package instead of starting a session.
        shadowOf(manager).setCanRequestPackageInstalls(false);
        View box = settings(activity);
        until(() -> shows(box, "Update verfügbar: 0.5.0"));
        tap(box, "Update in der App installieren");
        Intent allow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:" + PACKAGE, allow.getDataString());

        shadowOf(manager).setCanRequestPackageInstalls(true);
        tap(box, "Update in der App installieren");
        // The test takes its session id from the onFinished callback, then reports that id as
        // pending and as successful.
        until(() -> finished.size() == 1);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerSends(finished.get(0), PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A pending-user-action result makes the app start the confirmation intent carried in
        // EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        installerSends(finished.get(0), PackageInstaller.STATUS_SUCCESS, null);
        until(() -> shows(box, "Update installiert."));
    }

    @Test public void installRefusesDownloadWithWrongDigest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        View box = settings(start());
        until(() -> shows(box, "Update verfügbar: 0.5.0"));
        // The record is changed after the update is shown, so the test relies on the install step
        // reading the release again and comparing the downloaded bytes with it.
        release(5, signer, "0".repeat(64));
        tap(box, "Update in der App installieren");
        until(() -> shows(box, "Prüfsumme des Downloads stimmt nicht."));
        // A digest mismatch is caught before any installer session is created.
        assertTrue(created.isEmpty());
    }
}
