/*
 * Checks once per app run for a newer build described by a small JSON file beside the APK on a
 * fixed HTTPS base, and offers an update dialog when its versionCode is higher than the running
 * one. Accepting calls starten, which first makes sure the app may install packages. It then
 * downloads the APK on a background thread and compares its SHA-256 with the announced hash and
 * its signers with the installed app's signers. Only then does it pass the bytes to installieren
 * on the main thread. All network reads go through laden, which caps the size and refuses
 * redirects; the static flag geprueft is shared by pruefen and the permission dialog.
 */
package de.zalretor.tresen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Selbst-Aktualisierung für die Direkt-Verteilung.
 * Lädt einmal pro App-Lauf eine kleine Versionsauskunft,
 * fragt bei neuer Version nach und installiert dann über den
 * PackageInstaller (Prüfsumme und Signatur gegen die installierte Fassung geprüft).
 */
final class Aktualisierung {

    private static final String AKTION = "de.zalretor.tresen.INSTALLIERT";
    /**
     * Static, so it lasts as long as the process; it is set before the thread starts so that
     * repeated calls cannot start parallel checks, and it is reset only when the permission dialog
     * closes.
     */
    private static boolean geprueft = false;
    private Aktualisierung() {}

    /** Einmal pro App-Lauf prüfen. */
    static void pruefen(Activity act, String betrieb) {
        if (geprueft) return;
        geprueft = true;
        Uri basis = Uri.parse("https://updates.example/tresen-app/");
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Only host and path of the base are used, and the base path ends with a slash, so
                // the file name is appended as a new path segment.
                String auskunftUrl = "https://" + basis.getHost() + basis.getPath()
                        + "android.json";
                // The version info is capped at 64 KiB.
                byte[] rohAuskunft = laden(auskunftUrl, 65536);
                JSONObject a = new JSONObject(new String(rohAuskunft, "UTF-8"));
                int neu = a.getInt("versionCode");
                String neuName = a.optString("versionName", "");
                // Lowercased because starten builds its digest with lowercase hex digits and
                // compares strings exactly.
                String hash = a.getString("sha256").toLowerCase();
                // Stops silently unless the offered build is newer and the hash is exactly 64 hex
                // digits; an offered versionCode of 1019, equal to the installed one, shows
                // nothing.
                if (neu <= BuildConfig.VERSION_CODE || !hash.matches("[0-9a-f]{64}")) return;
                String apkUrl = "https://" + basis.getHost() + basis.getPath()
                        + "tresen.apk";
                // Dialogs must be built on the main thread, and the activity may have begun
                // closing while the download ran.
                ui.post(() -> {
                    if (act.isFinishing()) return;
                    new AlertDialog.Builder(act)
                            .setTitle("Neue Version verfügbar")
                            .setMessage("Tresen " + neuName + " ist verfügbar (installiert: "
                                    + BuildConfig.VERSION_NAME + "). Jetzt aktualisieren? "
                                    + "Ihre Anmeldung bleibt erhalten.")
                            .setPositiveButton("Aktualisieren", (d, w) ->
                                    starten(act, apkUrl, hash))
                            .setNegativeButton("Später", null)
                            .show();
                });
            } catch (Exception ignored) {
                // Kein Netz oder defekte Auskunft: still.
            }
        }).start();
    }

    private static void starten(Activity act, String apkUrl, String erwartet) {
        // Erlaubnis „Aus dieser Quelle installieren“ (Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !act.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(act)
                    .setTitle("Erlaubnis für Updates")
                    .setMessage("Damit Tresen sich selbst aktualisieren kann, erlauben Sie "
                            + "bitte im nächsten Schritt „Aus dieser Quelle installieren“. "
                            + "Danach erneut auf Aktualisieren tippen.")
                    .setPositiveButton("Weiter", (d, w) ->
                            act.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName()))))
                    .setNegativeButton("Abbrechen", null)
                    .setOnDismissListener(d -> geprueft = false)
                    .show();
            return;
        }
        // Not cancelable, and both outcomes of the background thread dismiss it.
        AlertDialog warte = new AlertDialog.Builder(act)
                .setTitle("Update wird geladen …")
                .setMessage("Bitte einen Moment warten.")
                .setCancelable(false)
                .show();
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The whole APK, up to 60 MiB, is held in memory.
                byte[] apk = laden(apkUrl, 60 * 1024 * 1024);
                StringBuilder hex = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, so byte -1 becomes "ff", and
                // 32 bytes give 64 characters, the form checked in pruefen.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk))
                    hex.append(String.format("%02x", b));
                if (!hex.toString().equals(erwartet))
                    throw new SecurityException("Prüfsumme stimmt nicht");
                if (!gleicheSignatur(act, apk))
                    throw new SecurityException("Signatur stimmt nicht");
                // installieren shows dialogs and uses the activity, so it runs on the main thread.
                ui.post(() -> {
                    warte.dismiss();
                    installieren(act, apk);
                });
            } catch (Exception e) {
                // Every failure, including a hash or signature mismatch, leads to the same generic
                // message.
                ui.post(() -> {
                    warte.dismiss();
                    new AlertDialog.Builder(act)
                            .setTitle("Update nicht möglich")
                            .setMessage("Das Update konnte nicht geladen werden. "
                                    + "Bitte später erneut versuchen.")
                            .setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /** Signaturvergleich: gepackte Apk gegen die installierte Fassung. */
    private static boolean gleicheSignatur(Activity act, byte[] apk) {
        // PackageManager reads archive info from a file path, so the bytes are written to a fixed
        // cache file that the finally block deletes whatever the result.
        File tmp = new File(act.getCacheDir(), "pruefung.apk");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(apk);
            }
            PackageManager pm = act.getPackageManager();
            Signature[] gepackt, installiert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pa = pm.getPackageArchiveInfo(tmp.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo pi = pm.getPackageInfo(act.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // The archive must declare this app's own package name, so a validly signed APK of
                // another app is refused.
                if (pa == null || pa.signingInfo == null || pi.signingInfo == null
                        || !act.getPackageName().equals(pa.packageName)) return false;
                gepackt = pa.signingInfo.getApkContentsSigners();
                installiert = pi.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pa = pm.getPackageArchiveInfo(tmp.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(act.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (pa == null || !act.getPackageName().equals(pa.packageName)) return false;
                gepackt = pa.signatures;
                installiert = pi.signatures;
            }
            // Arrays.equals compares element by element in order, so the signer lists must match
            // in both content and order; empty lists are refused explicitly because two empty
            // arrays would count as equal.
            return gepackt != null && installiert != null && gepackt.length > 0
                    && Arrays.equals(gepackt, installiert);
        } catch (Exception e) {
            // Any parse or I/O error counts as a mismatch.
            return false;
        } finally {
            tmp.delete();
        }
    }

    private static void installieren(Activity act, byte[] apk) {
        PackageInstaller.Session s = null;
        try {
            PackageInstaller pi = act.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Restricts the session to this app's package.
            sp.setAppPackageName(act.getPackageName());
            int id = pi.createSession(sp);
            s = pi.openSession(id);
            // The declared length equals the byte count, and fsync makes sure the data is on disk
            // before commit.
            try (OutputStream out = s.openWrite("tresen.apk", 0, apk.length)) {
                out.write(apk);
                s.fsync(out);
            }
            // On Android 12+ a PendingIntent must state its mutability, and the installer adds
            // status extras to this intent, so it is mutable; using the session id as request code
            // keeps each session's intent separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent rueckmeldung = PendingIntent.getBroadcast(act, id,
                    new Intent(act, UpdateEmpfaenger.class), flags);
            // The outcome arrives later as a broadcast to UpdateEmpfaenger, not as a return value.
            s.commit(rueckmeldung.getIntentSender());
            s.close();
        } catch (Exception e) {
            // A session that was not committed is abandoned, so its staged data is removed.
            if (s != null) s.abandon();
            // The caller runs on the main thread, so the error dialog can be shown directly.
            new AlertDialog.Builder(act)
                    .setTitle("Update nicht möglich")
                    .setMessage("Die Installation konnte nicht gestartet werden.")
                    .setPositiveButton("OK", null).show();
        }
    }

    private static byte[] laden(String url, int max) throws Exception {
        URL u = new URL(url);
        // Rejects any URL scheme other than HTTPS before a connection is opened.
        if (!"https".equals(u.getProtocol())) throw new SecurityException("nur HTTPS");
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx answer fails the status check below.
        c.setInstanceFollowRedirects(false);
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new Exception("HTTP " + status);
        }
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] puffer = new byte[16384];
            int n, gesamt = 0;
            // The running total is checked before buffering; with max 65536, reads that add up to
            // 65537 bytes throw before the last chunk is stored.
            while ((n = in.read(puffer)) > 0) {
                gesamt += n;
                if (gesamt > max) throw new SecurityException("zu groß");
                buf.write(puffer, 0, n);
            }
            return buf.toByteArray();
        }
    }
}
