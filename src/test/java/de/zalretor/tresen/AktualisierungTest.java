package de.zalretor.tresen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import stubs.TresenServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Self-update from the start screen against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArchivLeser.class, ApkSitzung.class})
public class AktualisierungTest {

    private static final Path APK = Path.of("target/apk/tresen-0.9.1.apk");
    private static final Path FREMD = Path.of("target/apk/fremd-0.9.1.apk");
    private Application app;

    @Before
    public void vorbereiten() throws Exception {
        ReflectionHelpers.setStaticField(Aktualisierung.class, "geprueft", false);
        ApkSitzung.installiert = null;
        app = RuntimeEnvironment.getApplication();
        ArchivLeser.installiertVon(app);
        // Robolectric keeps this permission from test to test.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stoppen() {
        TresenServer.stop();
    }

    private ActivityController<MainActivity> starten(Path apk, int code) throws Exception {
        TresenServer.start(apk, code, "0.9.1");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits for a shown dialog with this title other than the given one. */
    private static AlertDialog dialog(String titel, AlertDialog nichtDieser) {
        Ansicht.warte(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d != nichtDieser && d.isShowing()
                    && titel.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void neueVersionWirdInstalliert() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> c = starten(APK, 1020);
        AlertDialog angebot = dialog("Neue Version verfügbar", null);
        String text = String.valueOf(shadowOf(angebot).getMessage());
        assertTrue(text, text.contains("0.9.1") && text.contains("0.9.0"));
        angebot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ansicht.warte(() -> ApkSitzung.installiert != null);
        assertArrayEquals(Files.readAllBytes(APK), ApkSitzung.installiert);
        // The installer's STATUS_SUCCESS reaches UpdateEmpfaenger, which starts nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void gleicheVersionZeigtNichts() throws Exception {
        starten(APK, 1019);
        long ende = System.currentTimeMillis() + 2000;
        Ansicht.warte(() -> System.currentTimeMillis() > ende);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void ohneErlaubnisErstEinstellungenDannErneutAngeboten() throws Exception {
        ActivityController<MainActivity> c = starten(APK, 1020);
        AlertDialog angebot = dialog("Neue Version verfügbar", null);
        angebot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog erlaubnis = dialog("Erlaubnis für Updates", null);
        erlaubnis.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog handles the tap and closes.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:de.zalretor.tresen", i.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertNotEquals(angebot, dialog("Neue Version verfügbar", angebot));
        assertNull(ApkSitzung.installiert);
    }

    @Test
    public void andererUnterzeichnerWirdNichtInstalliert() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        starten(FREMD, 1020);
        dialog("Neue Version verfügbar", null).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        dialog("Update nicht möglich", null);
        assertNull(ApkSitzung.installiert);
    }

    @Test
    public void falschePruefsummeWirdNichtInstalliert() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Path datei = Files.createTempFile("tresen", ".apk");
        Files.copy(FREMD, datei, StandardCopyOption.REPLACE_EXISTING);
        try {
            starten(datei, 1020);
            AlertDialog angebot = dialog("Neue Version verfügbar", null);
            // The announced hash is the other file's; the bytes now served are correctly signed.
            Files.copy(APK, datei, StandardCopyOption.REPLACE_EXISTING);
            angebot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog("Update nicht möglich", null);
        } finally {
            Files.delete(datei);
        }
        assertNull(ApkSitzung.installiert);
    }

    @Test
    public void empfaengerStartetNurDieBestaetigung() {
        Intent bestaetigung = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent().putExtra(Intent.EXTRA_INTENT, bestaetigung)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        new UpdateEmpfaenger().onReceive(app, status);
        assertNull(shadowOf(app).getNextStartedActivity());
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        new UpdateEmpfaenger().onReceive(app, status);
        Intent gestartet = shadowOf(app).getNextStartedActivity();
        assertEquals(bestaetigung.getAction(), gestartet.getAction());
        assertTrue((gestartet.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
