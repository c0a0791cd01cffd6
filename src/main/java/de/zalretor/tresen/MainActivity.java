/*
 * The launcher activity. It shows the start screen, from which a business opens the sign-up form,
 * and hosts the screens that Registrierung builds. Each time it resumes it lets Aktualisierung
 * check for a newer build, which happens once per app run.
 */
package de.zalretor.tresen;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Startbildschirm und Träger der Ansichten. */
public class MainActivity extends Activity {

    /** Basisadresse der Tresen-Zentrale; Registrierung hängt agb, avv und datenschutz an. */
    static final String ZENTRALE = "https://zentrale.tresen.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zurStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aktualisierung.pruefen(this, null);
    }

    /** Ersetzt den ganzen Bildschirm durch die gegebene Ansicht. */
    void zeigeAnsicht(View ansicht) {
        setContentView(ansicht);
    }

    /** Zeigt den Startbildschirm. */
    void zurStart() {
        float dichte = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#f6f2ec"));
        int rand = Math.round(24 * dichte);
        root.setPadding(rand, Math.round(64 * dichte), rand, rand);
        TextView titel = new TextView(this);
        titel.setText("Tresen");
        titel.setTextSize(32);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setTextColor(Color.parseColor("#3d2b1f"));
        titel.setPadding(0, 0, 0, rand);
        root.addView(titel);
        Button registrieren = new Button(this);
        registrieren.setText("Betrieb registrieren");
        registrieren.setAllCaps(false);
        registrieren.setOnClickListener(v -> new Registrierung(this, ZENTRALE).zeigen());
        root.addView(registrieren);
        zeigeAnsicht(root);
    }
}
