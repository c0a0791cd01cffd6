/*
 * The start: runs MainActivity in Robolectric, the Android host here, and drives it from the
 * terminal. Each screen and open dialog is printed with numbers on what can be used; "N" taps
 * element N, "N text" types text into field N, an empty line shows the screen again, "q" ends.
 */
package de.zalretor.tresen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public final class Start {
    private Start() {}

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Lauf.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {ArchivLeser.class, ApkSitzung.class})
    public static class Lauf {
        private final List<TextView> bedienbar = new ArrayList<>();
        private ActivityController<MainActivity> app;

        @Test
        public void lauf() throws Exception {
            ArchivLeser.installiertVon(RuntimeEnvironment.getApplication());
            app = Robolectric.buildActivity(MainActivity.class).setup();
            BufferedReader ein = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String bild = abwarten();
            System.out.print(bild);
            String zeile;
            while ((zeile = ein.readLine()) != null && !zeile.trim().equals("q")) {
                zeile = zeile.trim();
                if (!zeile.isEmpty()) bedienen(zeile);
                bild = abwarten();
                System.out.print(bild);
            }
        }

        private void bedienen(String zeile) {
            String[] teile = zeile.split(" ", 2);
            int n;
            try {
                n = Integer.parseInt(teile[0]);
            } catch (NumberFormatException e) {
                System.out.println("? N tippt, N Text schreibt, q endet");
                return;
            }
            if (n < 1 || n > bedienbar.size()) {
                System.out.println("? kein Element " + n);
                return;
            }
            TextView v = bedienbar.get(n - 1);
            if (v instanceof EditText) v.setText(teile.length > 1 ? teile[1] : "");
            else v.performClick();
        }

        /** Lets the app's threads finish and returns the screen once it stays the same. */
        private String abwarten() throws InterruptedException {
            String bild = null;
            long ruhig = System.currentTimeMillis(), ende = ruhig + 30000;
            while (System.currentTimeMillis() < ende && System.currentTimeMillis() - ruhig < 1500) {
                shadowOf(Looper.getMainLooper()).idle();
                einstellungen();
                String neu = beschreiben();
                if (!neu.equals(bild)) {
                    bild = neu;
                    ruhig = System.currentTimeMillis();
                }
                Thread.sleep(100);
            }
            return bild;
        }

        /**
         * The settings screen that the app opens: the user allows installs and comes back. An
         * install session that the app commits is reported.
         */
        private void einstellungen() {
            if (ApkSitzung.installiert != null) {
                System.out.println("[PackageInstaller: Sitzung mit " + ApkSitzung.installiert.length
                        + " Bytes übergeben]");
                ApkSitzung.installiert = null;
            }
            Intent i = shadowOf(app.get()).getNextStartedActivity();
            if (i == null) return;
            System.out.println("[Android öffnet " + i.getAction() + " " + i.getData() + "]");
            if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("[„Aus dieser Quelle installieren“ erlaubt, zurück zu Tresen]");
                app.pause().resume();
            }
        }

        private String beschreiben() {
            bedienbar.clear();
            StringBuilder sb = new StringBuilder("\n----------------------------------------\n");
            for (TextView t : Ansicht.texte(app.get().getWindow().getDecorView()))
                zeile(sb, t);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                sb.append("== Dialog: ").append(shadowOf(d).getTitle()).append('\n')
                        .append(shadowOf(d).getMessage()).append('\n');
                for (int b : new int[] {DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE}) {
                    Button k = d.getButton(b);
                    if (k != null && k.getVisibility() == android.view.View.VISIBLE
                            && k.getText().length() > 0) zeile(sb, k);
                }
            }
            return sb.append("> ").toString();
        }

        private void zeile(StringBuilder sb, TextView t) {
            String text = t.getText().toString().trim();
            if (t instanceof EditText) {
                bedienbar.add(t);
                sb.append('[').append(bedienbar.size()).append("] Eingabe: ").append(text).append('\n');
            } else if (t instanceof CheckBox) {
                bedienbar.add(t);
                sb.append('[').append(bedienbar.size()).append("] [")
                        .append(((CheckBox) t).isChecked() ? 'x' : ' ').append("] ")
                        .append(text).append('\n');
            } else if (t instanceof Button || t.hasOnClickListeners()) {
                bedienbar.add(t);
                sb.append('[').append(bedienbar.size()).append("] <").append(text).append(">\n");
            } else if (!text.isEmpty()) {
                sb.append(text).append('\n');
            }
        }
    }
}
