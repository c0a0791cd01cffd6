/*
 * Builds the company sign-up screen in code, checks the entered data locally, and sends it to the
 * central server without blocking the screen. zeigen must run first, because it creates the input
 * widgets that absenden and fehler read later. When the user submits, absenden checks every field
 * and gathers all problems into one banner. Only when the form is clean does it start a worker
 * thread. That thread first solves a hash challenge fetched through menschtest, then posts the
 * form as JSON. The thread hands the outcome back to the main looper, which shows either the error
 * banner or the confirmation page built by fertig.
 */
package de.zalretor.tresen;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selbstregistrierung für Betriebe: Firma + Adresse, Inhaber, E-Mail, AGB,
 *  Unternehmer-Bestätigung. Nach dem Absenden folgt eine E-Mail-Bestätigung;
 *  die Zentrale legt den Betrieb anschließend automatisch an. */
final class Registrierung {

    /**
     * Serves as the Context for every view created here, and as the host that swaps whole screens
     * through zeigeAnsicht and zurStart.
     */
    private final MainActivity activity;
    /**
     * Base address of the server. The legal links append their paths directly to it with no
     * separator, and absenden uses only its host for both REST calls, always over https.
     */
    private final String zentrale;

    /**
     * All of these are set in zeigen; absenden, fehler and the request callback dereference them,
     * so they may only be used after zeigen has run.
     */
    private EditText firma, strasse, plz, ort, telefon;
    private EditText vorname, nachname, email, email2;
    private CheckBox unternehmer, agb;
    private TextView meldung;
    private Button senden;

    Registrierung(MainActivity activity, String zentrale) {
        this.activity = activity;
        this.zentrale = zentrale;
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(10) is 27.5, which rounds to
     * 28 pixels.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The text size is given in sp. farbe must be a string that Color.parseColor accepts,
     * otherwise it throws IllegalArgumentException.
     */
    private TextView text(String t, int sp, boolean fett, String farbe) {
        TextView tv = new TextView(activity);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(Color.parseColor(farbe));
        if (fett) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * Adds the label first and then the input to parent, and returns the input so the caller can
     * keep it. A null hinweis sets no autofill hint, and hints are only set from API 26, where
     * setAutofillHints exists.
     */
    private EditText feld(LinearLayout parent, String label, int inputType, String hinweis) {
        TextView l = text(label, 14, false, "#6d6258");
        l.setPadding(0, dp(12), 0, dp(4));
        EditText e = new EditText(activity);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextSize(17);
        e.setTextColor(Color.parseColor("#2b2118"));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), Color.parseColor("#d9cfc2"));
        e.setBackground(bg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hinweis != null) e.setAutofillHints(hinweis);
        parent.addView(l);
        parent.addView(e, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private EditText passwortFeld(LinearLayout parent, String label) {
        TextView l = text(label, 14, false, "#6d6258");
        l.setPadding(0, dp(12), 0, dp(4));
        FrameLayout rahmen = new FrameLayout(activity);
        EditText e = new EditText(activity);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        e.setTextSize(17);
        e.setTextColor(Color.parseColor("#2b2118"));
        e.setPadding(dp(12), dp(10), dp(56), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), Color.parseColor("#d9cfc2"));
        e.setBackground(bg);
        e.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) e.setAutofillHints("newPassword");
        rahmen.addView(e, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView auge = text("\ud83d\udc41", 20, false, "#6d6258");
        auge.setGravity(Gravity.CENTER);
        auge.setContentDescription("Passwort anzeigen, solange gedrückt");
        rahmen.addView(auge, new FrameLayout.LayoutParams(dp(48), dp(48),
            Gravity.END | Gravity.CENTER_VERTICAL));
        // Passwort nur im Klartext, solange das Auge gedrückt gehalten wird
        auge.setOnTouchListener((v, ev) -> {
            int ende = e.getSelectionEnd();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                e.setTransformationMethod(null);
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                e.setTransformationMethod(PasswordTransformationMethod.getInstance());
                v.performClick();
            }
            e.setSelection(Math.max(0, Math.min(ende, e.length())));
            return true;
        });
        parent.addView(l);
        parent.addView(rahmen, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return e;
    }

    /**
     * The label is parsed as HTML, and LinkMovementMethod makes its anchors tappable inside the
     * checkbox text.
     */
    private CheckBox haken(LinearLayout parent, String html) {
        CheckBox cb = new CheckBox(activity);
        cb.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        cb.setMovementMethod(LinkMovementMethod.getInstance());
        cb.setTextSize(14);
        cb.setTextColor(Color.parseColor("#2b2118"));
        cb.setPadding(dp(4), dp(8), 0, dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        parent.addView(cb, lp);
        return cb;
    }

    /**
     * Builds the whole form inside a ScrollView and replaces the current screen with it. The click
     * listeners are attached only after the views exist.
     */
    void zeigen() {
        ScrollView side = new ScrollView(activity);
        side.setBackgroundColor(Color.parseColor("#f6f2ec"));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(32));
        side.addView(root);

        root.addView(text("Betrieb registrieren", 26, true, "#3d2b1f"));
        TextView einlei = text("Testen Sie Tresen 3 Werktage kostenlos mit allen Funktionen. "
            + "Nach dem Absenden erhalten Sie eine E-Mail mit einem Bestätigungslink – erst "
            + "dann wird Ihr Betrieb angelegt.\n\nTresen wird stetig weiterentwickelt; Ihre "
            + "Daten bleiben bei jeder Aktualisierung erhalten.", 15, false, "#6d6258");
        einlei.setPadding(0, dp(6), 0, dp(8));
        root.addView(einlei);

        // Hidden until fehler fills it. It is hidden again as soon as a submission passes the
        // local checks.
        meldung = text("", 15, false, "#a33a2c");
        meldung.setVisibility(View.GONE);
        meldung.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable mg = new GradientDrawable();
        mg.setCornerRadius(dp(10));
        mg.setColor(Color.parseColor("#fbeae7"));
        meldung.setBackground(mg);
        root.addView(meldung);

        TextView h1 = text("Betrieb", 18, true, "#3d2b1f");
        h1.setPadding(0, dp(16), 0, 0);
        root.addView(h1);
        firma = feld(root, "Name des Betriebs", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null);
        strasse = feld(root, "Straße und Hausnummer", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            "streetAddress");
        plz = feld(root, "PLZ", InputType.TYPE_CLASS_NUMBER, "postalCode");
        ort = feld(root, "Ort", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "addressLocality");
        telefon = feld(root, "Telefon (freiwillig)", InputType.TYPE_CLASS_PHONE, "phone");

        TextView h2 = text("Inhaberin / Inhaber", 18, true, "#3d2b1f");
        h2.setPadding(0, dp(20), 0, 0);
        root.addView(h2);
        vorname = feld(root, "Vorname", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            "personGivenName");
        nachname = feld(root, "Nachname", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            "personFamilyName");
        email = feld(root, "E-Mail-Adresse (Anmeldung und Rechnungen)",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "emailAddress");
        email2 = feld(root, "E-Mail-Adresse wiederholen", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        TextView pwhint = text("Ihr Passwort legen Sie nach dem Klick auf den "
            + "Bestätigungslink in der E-Mail fest.", 14, false, "#6d6258");
        pwhint.setPadding(0, dp(10), 0, 0);
        root.addView(pwhint);

        unternehmer = haken(root, "Ich handle als Unternehmer (§ 14 BGB) für den genannten "
            + "Betrieb. Tresen steht nur Unternehmen zur Verfügung, nicht Verbrauchern.");
        // The AGB and AVV links are built by appending "agb" and "avv" to zentrale.
        agb = haken(root, "Ich habe die <a href=\"" + zentrale + "agb\">AGB</a> gelesen und "
            + "stimme ihnen sowie dem <a href=\"" + zentrale + "avv\">Vertrag zur "
            + "Auftragsverarbeitung</a> zu.");

        TextView dsg = new TextView(activity);
        dsg.setText(Html.fromHtml("Informationen zur Verarbeitung Ihrer Daten: "
            + "<a href=\"" + zentrale + "datenschutz\">Datenschutzerklärung</a>",
            Html.FROM_HTML_MODE_LEGACY));
        dsg.setMovementMethod(LinkMovementMethod.getInstance());
        dsg.setTextSize(14);
        dsg.setTextColor(Color.parseColor("#6d6258"));
        dsg.setPadding(0, dp(8), 0, 0);
        root.addView(dsg);

        senden = new Button(activity);
        senden.setText("3 Werktage kostenlos testen");
        senden.setAllCaps(false);
        senden.setTextSize(17);
        senden.setTypeface(Typeface.DEFAULT_BOLD);
        senden.setTextColor(Color.WHITE);
        GradientDrawable b = new GradientDrawable();
        b.setCornerRadius(dp(14));
        b.setColor(Color.parseColor("#2f6b46"));
        senden.setBackground(b);
        senden.setStateListAnimator(null);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        blp.topMargin = dp(20);
        // Added before senden, so the cost notice appears directly above the button.
        TextView kostenhint = text(
            "Wichtig: Der Test dauert 3 Werktage und ist kostenlos. Danach beginnt "
            + "automatisch das Grundpaket für 19,95 € netto im Monat (zzgl. MwSt.; "
            + "Inhaber und 3 Plätze), monatlich kündbar. Wenn Sie während des Tests "
            + "kündigen, entstehen keine Kosten.", 13, false, "#6d6258");
        kostenhint.setPadding(0, dp(16), 0, 0);
        root.addView(kostenhint);
        root.addView(senden, blp);

        TextView zurueck = text("Zurück", 15, false, "#3d2b1f");
        zurueck.setGravity(Gravity.CENTER);
        zurueck.setPadding(0, dp(24), 0, dp(8));
        zurueck.setPaintFlags(zurueck.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        root.addView(zurueck);

        activity.zeigeAnsicht(side);

        // side is passed along so that error messages can scroll it back to the top.
        senden.setOnClickListener(v -> absenden(side));
        zurueck.setOnClickListener(v -> activity.zurStart());
    }

    /**
     * Trims so that surrounding spaces neither count toward the minimum lengths below nor get
     * sent.
     */
    private String t(EditText e) {
        return e.getText().toString().trim();
    }

    /**
     * The post defers the scroll until the newly visible banner has been laid out. Scrolling to y
     * 0 brings it into view, because the banner sits near the top of the form.
     */
    private void fehler(ScrollView side, String fehler) {
        meldung.setText(fehler);
        meldung.setVisibility(View.VISIBLE);
        side.post(() -> side.smoothScrollTo(0, 0));
    }

    /**
     * Checks all fields first and collects every message, so the user sees all problems at once
     * instead of one per attempt.
     */
    private void absenden(ScrollView side) {
        StringBuilder f = new StringBuilder();
        if (t(firma).length() < 2) f.append("• Bitte den Namen des Betriebs angeben.\n");
        // Requires at least three characters and at least one digit: "Hauptstr" fails, while "Ring
        // 5" passes.
        if (t(strasse).length() < 3 || !t(strasse).matches(".*\\d.*"))
            f.append("• Bitte Straße und Hausnummer angeben.\n");
        // The postcode must be exactly five digits after trimming: "01234" passes, while "1234" or
        // "1234a" fails.
        if (!t(plz).matches("\\d{5}")) f.append("• Bitte eine gültige Postleitzahl (5 Ziffern) angeben.\n");
        if (t(ort).length() < 2) f.append("• Bitte den Ort angeben.\n");
        if (t(vorname).isEmpty() || t(nachname).isEmpty())
            f.append("• Bitte Vor- und Nachnamen angeben.\n");
        if (!Patterns.EMAIL_ADDRESS.matcher(t(email)).matches())
            f.append("• Bitte eine gültige E-Mail-Adresse angeben.\n");
        else if (!t(email).equalsIgnoreCase(t(email2)))
            f.append("• Die E-Mail-Adressen stimmen nicht überein.\n");
        if (!unternehmer.isChecked()) f.append("• Bitte bestätigen Sie, dass Sie als Unternehmer handeln.\n");
        if (!agb.isChecked()) f.append("• Bitte stimmen Sie den AGB und dem Vertrag zur Auftragsverarbeitung zu.\n");

        // trim drops the newline after the last bullet before the text is shown.
        if (f.length() > 0) {
            fehler(side, f.toString().trim());
            return;
        }
        meldung.setVisibility(View.GONE);
        // The button stays disabled while the worker thread runs, which blocks a second
        // submission. The UI callback re-enables it in every outcome.
        senden.setEnabled(false);
        senden.setText("Wird gesendet …");

        // Created on the main thread so the worker can hand its result back there, because views
        // may only be touched on the UI thread.
        Handler ui = new Handler(Looper.getMainLooper());
        final JSONObject daten = new JSONObject();
        // JSONObject.put declares the checked JSONException, so the calls need a try block.
        try {
            daten.put("firma", t(firma));
            daten.put("strasse", t(strasse));
            daten.put("plz", t(plz));
            daten.put("ort", t(ort));
            daten.put("telefon", t(telefon));
            daten.put("vorname", t(vorname));
            daten.put("nachname", t(nachname));
            daten.put("email", t(email));
            daten.put("email2", t(email2));
            // Both checkboxes were required by the checks above, so a constant 1 is sent for each.
            daten.put("unternehmer", 1);
            daten.put("agb", 1);
        } catch (Exception ignored) {}

        // Shadows the field. Only its host is used below, and the scheme and path of zentrale are
        // ignored for the REST calls.
        final Uri zentrale = Uri.parse(this.zentrale);
        // The network work runs on its own thread, because Android rejects network access on the
        // main thread.
        new Thread(() -> {
            String antwortFehler = null;
            String ziel = null;
            try {
                // The challenge is solved before the form is sent. If it fails, the exception
                // skips the POST and ends in the catch below.
                daten.put("menschtest", menschtest(zentrale.getHost()));
                HttpsURLConnection con = (HttpsURLConnection)
                    new URL("https://" + zentrale.getHost() + "/?rest_route=/tresen/v1/registrierung")
                        .openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                // Redirects are not followed; a 3xx reply is read and parsed like any other reply
                // below 400.
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(daten.toString().getBytes(StandardCharsets.UTF_8));
                }
                // For status 400 and above the error stream is read, so the server's JSON list of
                // messages can still reach the user.
                InputStream is = con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream()
                    : con.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] puffer = new byte[8192];
                int n;
                // A null stream leaves the body empty, so the JSON parse below throws and ends in
                // the generic catch.
                if (is != null) {
                    try {
                        while ((n = is.read(puffer)) > 0) {
                            // Copying stops once at least 64 KiB have arrived. A body cut off this
                            // way usually fails to parse and is treated like a connection error.
                            if (out.size() >= 65536) break;
                            out.write(puffer, 0, n);
                        }
                    } finally {
                        is.close();
                    }
                }
                JSONObject j = new JSONObject(out.toString("UTF-8"));
                // On success, optString returns "" if the reply has no "email", and fertig then
                // shows that empty string.
                if (j.optBoolean("ok")) {
                    ziel = j.optString("email");
                } else {
                    JSONArray fs = j.optJSONArray("fehler");
                    StringBuilder sb = new StringBuilder();
                    // Each server message becomes a bullet line. If the array is missing or empty,
                    // a generic message is used instead.
                    if (fs != null) for (int i = 0; i < fs.length(); i++)
                        sb.append("• ").append(fs.getString(i)).append("\n");
                    antwortFehler = sb.length() > 0 ? sb.toString().trim()
                        : "Die Registrierung konnte nicht abgeschlossen werden. Bitte später erneut versuchen.";
                }
            } catch (Exception e) {
                antwortFehler = "Die Tresen-Zentrale ist gerade nicht erreichbar. Bitte prüfen "
                    + "Sie die Internetverbindung und versuchen Sie es später erneut.";
            }
            // Copied into final locals because the lambda below can only capture effectively final
            // variables.
            final String err = antwortFehler;
            final String email = ziel;
            ui.post(() -> {
                senden.setEnabled(true);
                senden.setText("3 Werktage kostenlos testen");
                if (err != null) fehler(side, err);
                else fertig(email);
            });
        }).start();
    }

    /**
     * Fetches a challenge made of salz, ziel, max and zeichen, and searches for the number n where
     * SHA-256 of salz followed by n in decimal equals ziel. It returns the solution as Base64 of a
     * JSON object. Any bad status, malformed reply or failed search throws.
     */
    private static String menschtest(String host) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection)
            new URL("https://" + host + "/?rest_route=/tresen/v1/menschtest").openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        con.setInstanceFollowRedirects(false);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new Exception("Menschtest nicht verfügbar");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = con.getInputStream()) {
            byte[] puffer = new byte[4096];
            int n;
            while ((n = is.read(puffer)) > 0) {
                // The challenge body is capped at about 8 KiB in the same way as the main reply.
                if (out.size() >= 8192) break;
                out.write(puffer, 0, n);
            }
        }
        JSONObject j = new JSONObject(out.toString("UTF-8"));
        String salz = j.getString("salz");
        String ziel = j.getString("ziel");
        // Caps the search effort whatever the server sends: a max of 5000000 becomes 2000000,
        // which means at most 2000001 hashes.
        int max = Math.min(j.getInt("max"), 2000000);
        // Only exactly 64 lowercase hex digits are accepted, so the 32 two-character parses below
        // cannot fail.
        if (!ziel.matches("[0-9a-f]{64}")) throw new Exception("Menschtest ungültig");
        byte[] zielBytes = new byte[32];
        for (int i = 0; i < 32; i++)
            zielBytes[i] = (byte) Integer.parseInt(ziel.substring(i * 2, i * 2 + 2), 16);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The bound is inclusive and the number is appended as decimal text: with salz "ab", zahl
        // 7 hashes the bytes of "ab7".
        for (int zahl = 0; zahl <= max; zahl++) {
            byte[] h = sha.digest((salz + zahl).getBytes(StandardCharsets.UTF_8));
            // Compares the full 32-byte digest with the decoded target.
            if (MessageDigest.isEqual(h, zielBytes)) {
                JSONObject ergebnis = new JSONObject();
                ergebnis.put("salz", salz);
                ergebnis.put("ziel", ziel);
                // zeichen is copied back unchanged from the challenge along with salz and ziel.
                // getString throws if it is missing.
                ergebnis.put("zeichen", j.getString("zeichen"));
                ergebnis.put("zahl", String.valueOf(zahl));
                // NO_WRAP keeps the Base64 value on one line, ready to be stored as a single JSON
                // string in daten.
                return Base64.encodeToString(
                    ergebnis.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }
        }
        // Reached when no number up to max matches, for example when the server's max is above the
        // 2000000 cap.
        throw new Exception("Menschtest nicht lösbar");
    }

    /**
     * Replaces the form with a confirmation page that names the address from the server reply. It
     * offers only a way back to zurStart.
     */
    private void fertig(String email) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#f6f2ec"));
        root.setPadding(dp(24), dp(64), dp(24), dp(24));
        root.addView(text("Bitte E-Mail bestätigen", 26, true, "#3d2b1f"));
        TextView t = text("Wir haben eine E-Mail an " + email + " gesendet. Tippen Sie auf "
            + "den Link darin (48 Stunden gültig) und legen Sie dort Ihr Passwort fest – "
            + "danach wird Ihr Betrieb angelegt und Sie sind angemeldet.\n\n"
            + "Keine E-Mail erhalten? Bitte prüfen Sie den Spam-Ordner.", 16, false, "#3d2b1f");
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(16), 0, dp(24));
        root.addView(t);
        Button zurAnmeldung = new Button(activity);
        zurAnmeldung.setText("Zur Anmeldung");
        zurAnmeldung.setAllCaps(false);
        zurAnmeldung.setOnClickListener(v -> activity.zurStart());
        root.addView(zurAnmeldung);
        activity.zeigeAnsicht(root);
    }
}
