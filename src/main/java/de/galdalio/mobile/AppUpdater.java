/*
 * Checks a release service for a newer build of the running Android app and, on request,
 * downloads, verifies and installs it through PackageInstaller with user confirmation. check and
 * start do their network work on new background threads and report back through runOnUiThread;
 * busy and sessionId are only changed inside runOnUiThread callbacks. release() supplies the
 * metadata, which must match the package id, status, channel and one of the installed app's signer
 * hashes before an update is offered or installed. After commit, the installer's broadcast reaches
 * the static receive, which finds the last constructed updater through a weak reference and either
 * launches the confirmation screen or finishes. The host should call resume and pause from its
 * lifecycle so the confirmation screen opens only while it is in the foreground.
 */
package de.galdalio.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * working is false both when an install flow ends through finish and when start stops early to
     * ask for the install permission.
     */
    public interface Reporter {
        void update(String message, boolean working);
    }

    /**
     * versionCode is the newer remote version, or 0 when no update was found or the check failed.
     */
    public interface CheckReporter {
        void result(int versionCode, String message);
    }

    private static final String HUB = "https://hub.example";
    /**
     * Set as the action of the commit PendingIntent and checked first in receive, so other
     * broadcasts are ignored.
     */
    static final String ACTION = "de.galdalio.hub.UPDATE_RESULT";
    /**
     * 75 MiB, which is 78,643,200 bytes; download applies it to the declared length and to the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 75L * 1024L * 1024L;
    /**
     * A weak reference lets the static receive reach the updater without keeping the activity
     * alive; each new instance replaces the previous one.
     */
    private static WeakReference<AppUpdater> active = new WeakReference<>(null);

    private final Activity activity;
    private final String appId;
    private final Reporter reporter;
    private final String expectedStatus = "Alpha";
    private final String expectedChannel = "direct-alpha";
    /**
     * Set when an install starts and cleared only by finish, so start ignores taps while a flow is
     * running.
     */
    private boolean busy;
    private boolean resumed;
    /**
     * -1 means no committed session; receive compares incoming session ids against it.
     */
    private int sessionId = -1;
    /**
     * Holds the installer's confirmation intent until showConfirmation can start it.
     */
    private Intent confirmation;

    public AppUpdater(Activity activity, String appId, Reporter reporter) {
        this.activity = activity;
        this.appId = appId;
        this.reporter = reporter;
        active = new WeakReference<>(this);
    }
    public void check(CheckReporter reporter) {
        new Thread(() -> {
            String message;
            int found = 0;
            try {
                JSONObject release = release();
                // signatureFlags asks for the same signing data that signers() reads on this API
                // level.
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags());
                // Any mismatch throws here and ends in the generic message below, with found still
                // 0.
                if (!activity.getPackageName().equals(release.optString("packageId")) ||
                        !expectedStatus.equals(release.optString("status")) ||
                        !expectedChannel.equals(release.optString("channel")) ||
                        !Arrays.asList(signers(current)).contains(release.optString("signerSha256"))) {
                    throw new IOException("Keine passende Veröffentlichung gefunden.");
                }
                int remote = release.getInt("versionCode");
                if (remote <= 0) throw new IOException("Ungültige Version.");
                // Compared as a long against the installed code; for example, remote 42 against
                // installed 41 reports 42.
                if (remote > version(current)) {
                    found = remote;
                    message = "Update verfügbar: " + release.getString("version");
                } else {
                    message = "Deine Version ist aktuell.";
                }
            } catch (Exception error) {
                // Network, JSON and package lookup failures all end up here and report no update.
                message = "Der Versionsstand konnte gerade nicht bestätigt werden.";
            }
            // Effectively final copies are needed for the lambda.
            int result = found;
            String text = message;
            activity.runOnUiThread(() -> reporter.result(result, text));
        }, "Afford17-Versionsprüfung").start();
    }

    /**
     * When a confirmation arrived while paused, it is started here.
     */
    public void resume() {
        resumed = true;
        showConfirmation();
    }

    public void pause() {
        resumed = false;
    }

    /**
     * expectedVersion should be the code reported by check; downloadAndInstall aborts if the
     * release no longer carries it.
     */
    public void start(int expectedVersion) {
        activity.runOnUiThread(() -> {
            // Checked on the UI thread, where busy is set, so two quick taps cannot start two
            // downloads.
            if (busy) return;
            PackageManager manager = activity.getPackageManager();
            // Without the permission, busy stays false and the settings screen is opened, so the
            // user can tap again afterwards.
            if (!manager.canRequestPackageInstalls()) {
                reporter.update("Erlaube Android die Installation aus dieser App. Tippe danach erneut auf „Update installieren“.", false);
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException ignored) {
                    reporter.update("Öffne die Android-Einstellungen und erlaube dieser App das Installieren von Updates.", false);
                }
                return;
            }
            busy = true;
            reporter.update("Das Update wird in der App heruntergeladen …", true);
            new Thread(() -> downloadAndInstall(expectedVersion), "Afford17-Update").start();
        });
    }

    private HttpsURLConnection open(String address) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // With redirects off, a 3xx reply fails the callers' 200 check instead of being followed
        // to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Fetches this app's release document, checks its appId and returns the android entry under
     * platforms.
     */
    private JSONObject release() throws Exception {
        HttpsURLConnection connection = open(HUB + "/api/apps/releases/" + appId);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Versionsdienst nicht erreichbar.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The 64 KiB cap is tested before writing: 63,000 buffered plus 2,048 read
                    // gives 65,048, which is still allowed.
                    if (output.size() + count > 64 * 1024) throw new IOException("Versionsdaten sind ungültig.");
                    output.write(buffer, 0, count);
                }
                JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                if (!appId.equals(root.optString("appId"))) throw new IOException("Update gehört zu einer anderen App.");
                return root.getJSONObject("platforms").getJSONObject("android");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long version(PackageInfo info) {
        // On API 28 and later the long code also holds the major version part.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns lowercase SHA-256 hex of each signing certificate, sorted so the installed and
     * downloaded sets can be compared with Arrays.equals regardless of order.
     */
    private static String[] signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = info.signingInfo;
            signatures = signing == null ? null : signing.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        // Missing signing data fails the whole check or install.
        if (signatures == null || signatures.length == 0) throw new IOException("Signatur fehlt.");
        String[] result = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            result[index] = hex(MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray()));
        }
        Arrays.sort(result);
        return result;
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Two lowercase digits per byte, high nibble first; masking with 0x0f discards the
            // sign extension, so byte 0xA5 gives "a5".
            output.append(Character.forDigit((item >>> 4) & 0x0f, 16)).append(Character.forDigit(item & 0x0f, 16));
        }
        return output.toString();
    }

    /**
     * Runs on the worker thread; it revalidates the release, downloads to a temp file, checks the
     * archive and writes it into an install session.
     */
    private void downloadAndInstall(int expectedVersion) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        File apk = null;
        int createdSessionId = -1;
        try {
            JSONObject release = release();
            String currentId = activity.getPackageName();
            PackageInfo current = activity.getPackageManager().getPackageInfo(currentId, signatureFlags());
            long remoteVersion = release.getInt("versionCode");
            // The release may have changed since check, so the version must still be newer than
            // the installed one and equal the version the user accepted.
            if (remoteVersion <= version(current) || remoteVersion != expectedVersion || !currentId.equals(release.optString("packageId")) || !expectedStatus.equals(release.optString("status")) || !expectedChannel.equals(release.optString("channel"))) {
                throw new IOException("Die freigegebene Version hat sich geändert. Prüfe erneut auf Updates.");
            }
            String url = release.getString("url");
            String prefix = HUB + "/downloads/" + appId + "/";
            // The name must be a single path segment of the allowed characters ending in .apk:
            // prefix plus "app-1.2.apk" passes, "x/app.apk" fails on the slash.
            if (!url.startsWith(prefix) || !url.substring(prefix.length()).matches("[A-Za-z0-9._-]+\\.apk")) {
                throw new IOException("Die Download-Adresse ist ungültig.");
            }
            // Lowercased because hex() yields lowercase digits.
            String digest = release.getString("sha256").toLowerCase(Locale.ROOT);
            String trustedSigner = release.getString("signerSha256").toLowerCase(Locale.ROOT);
            String[] localSigners = signers(current);
            // 64 hex digits are the 32 bytes of a SHA-256 digest.
            if (!digest.matches("[0-9a-f]{64}") || !Arrays.asList(localSigners).contains(trustedSigner)) {
                throw new IOException("Prüfsumme oder Signatur des Updates ist ungültig.");
            }

            // Created in the app cache and deleted in the finally block.
            apk = File.createTempFile("afford-update-", ".apk", activity.getCacheDir());
            download(url, apk, digest);
            notifyStatus("Prüfe die Signatur und bereite Android-Installation vor …", true);
            // The archive itself must carry the same package name, version code, version name and
            // exact signer set as the installed app.
            PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), signatureFlags());
            if (downloaded == null || !currentId.equals(downloaded.packageName) || remoteVersion != version(downloaded) ||
                    !release.getString("version").equals(downloaded.versionName) ||
                    !Arrays.equals(localSigners, signers(downloaded))) {
                throw new IOException("Das Paket passt nicht zur installierten App.");
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(currentId);
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later this asks for the confirmation dialog even where the update
                // could be applied without one.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }
            // Recorded before any writing so the catch block can abandon a partly written session.
            createdSessionId = installer.createSession(params);
            int committedSessionId = createdSessionId;
            try (PackageInstaller.Session session = installer.openSession(createdSessionId)) {
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Flushes the written bytes to storage before commit.
                    session.fsync(output);
                }
                // The session streams are closed before committing.
                activity.runOnUiThread(() -> sessionId = committedSessionId);
                Intent result = new Intent(activity, UpdateResultReceiver.class).setAction(ACTION);
                // The installer adds status and session extras to the intent, so it must be
                // mutable on API 31 and later.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // Using the session id as request code keeps PendingIntents for different sessions
                // apart.
                session.commit(PendingIntent.getBroadcast(activity, createdSessionId, result, flags).getIntentSender());
            }
        } catch (Exception error) {
            if (createdSessionId >= 0) {
                try { installer.abandonSession(createdSessionId); } catch (RuntimeException ignored) {}
            }
            // Only IOExceptions with a message, other than socket or timeout errors, show their
            // own text; all other errors get the generic retry text.
            String message = !(error instanceof IOException) || error.getMessage() == null
                    || error instanceof SocketException || error instanceof InterruptedIOException
                    ? "Das Update konnte nicht installiert werden. Versuche es erneut."
                    : error.getMessage();
            finish(message);
        } finally {
            // Runs on success too; by then the bytes have been copied into the session.
            if (apk != null) apk.delete();
        }
    }

    /**
     * Streams the file to disk while hashing it, then compares the digest with the expected
     * lowercase hex.
     */
    private void download(String address, File output, String expected) throws Exception {
        HttpsURLConnection connection = open(address);
        try {
            // An unknown length of -1 passes this test; the loop below still enforces the cap.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > MAX_APK_BYTES) throw new IOException("Das Update konnte nicht heruntergeladen werden.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream target = new FileOutputStream(output)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_APK_BYTES) throw new IOException("Das Update ist zu groß.");
                    digest.update(buffer, 0, count);
                    target.write(buffer, 0, count);
                }
            }
            // An empty body fails even before the digest is compared.
            if (total == 0 || !expected.equals(hex(digest.digest()))) throw new IOException("Prüfsumme des Downloads stimmt nicht.");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Entry point for the installer result broadcast; it updates the live updater or cleans up.
     */
    static void receive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        AppUpdater current = active.get();
        int completedSession = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Results for another session, or with no live updater, change no state.
        if (current == null || current.sessionId != completedSession) {
            // Without a live updater nobody can confirm the session, so it is dropped.
            if (current == null && completedSession >= 0 && status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                try {
                    context.getPackageManager().getPackageInstaller().abandonSession(completedSession);
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Kept until showConfirmation can start it; when paused, resume starts it later.
            current.confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (current.confirmation == null) {
                current.finish("Android konnte die Installationsbestätigung nicht öffnen.");
                return;
            }
            current.reporter.update("Bestätige das Update im Android-Dialog.", true);
            current.showConfirmation();
            return;
        }
        // Success and user abort get their own texts; every other status gets the generic failure
        // text.
        current.finish(status == PackageInstaller.STATUS_SUCCESS
                ? "Update installiert."
                : status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "Installation abgebrochen. Du kannst das Update erneut starten."
                : "Android konnte das Update nicht installieren. Versuche es erneut.");
    }

    private void showConfirmation() {
        // Returns quietly while paused or while the activity is finishing or destroyed, keeping
        // the intent for a later call.
        if (!resumed || confirmation == null || activity.isFinishing() || activity.isDestroyed()) return;
        Intent next = confirmation;
        // Cleared before starting so one intent is launched at most once.
        confirmation = null;
        try {
            activity.startActivity(next);
        } catch (RuntimeException error) {
            try {
                // If the dialog cannot be opened, the committed session is abandoned before the
                // flow ends.
                activity.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (RuntimeException ignored) {}
            finish("Android konnte die Installationsbestätigung nicht öffnen.");
        }
    }

    private void notifyStatus(String message, boolean working) {
        // Lets the worker thread post progress to the reporter on the UI thread.
        activity.runOnUiThread(() -> reporter.update(message, working));
    }

    private void finish(String message) {
        // Resets the state on the UI thread, so start can run again and stale confirmations or
        // session ids are dropped.
        activity.runOnUiThread(() -> {
            busy = false;
            confirmation = null;
            sessionId = -1;
            reporter.update(message, false);
        });
    }
}
