package de.zalretor.tresen;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.TresenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Registration from the start screen against the Tresen-Zentrale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrierungTest {

    private MainActivity act;

    @Before
    public void starten() throws Exception {
        TresenServer.start(null, 0, null);
        act = Robolectric.setupActivity(MainActivity.class);
        Ansicht.finde(act, "Betrieb registrieren").performClick();
    }

    @After
    public void stoppen() {
        TresenServer.stop();
    }

    /** Fills the form in screen order, ticks both boxes and sends it. */
    private void absenden(String plz, String email) {
        String[] werte = {"Gasthaus Linde", "Ring 5", plz, "Dresden", "", "Anna", "Berg", email, email};
        List<EditText> felder = new ArrayList<>();
        for (TextView t : Ansicht.texte(act.getWindow().getDecorView())) {
            if (t instanceof EditText) felder.add((EditText) t);
            else if (t instanceof CheckBox) ((CheckBox) t).setChecked(true);
        }
        for (int i = 0; i < werte.length; i++) felder.get(i).setText(werte[i]);
        Ansicht.finde(act, "3 Werktage kostenlos testen").performClick();
    }

    private String bestaetigt() {
        Ansicht.warte(() -> Ansicht.finde(act, "Bitte E-Mail bestätigen") != null);
        return Ansicht.finde(act, "Wir haben eine E-Mail an").getText().toString();
    }

    @Test
    public void sauberesFormularWirdRegistriert() {
        absenden("01234", "anna@linde.example");
        assertTrue(bestaetigt().contains("anna@linde.example"));
        Ansicht.finde(act, "Zur Anmeldung").performClick();
        assertNotNull(Ansicht.finde(act, "Betrieb registrieren"));
    }

    @Test
    public void leeresOderFehlerhaftesFormularSendetNichts() {
        Ansicht.finde(act, "3 Werktage kostenlos testen").performClick();
        String meldung = Ansicht.finde(act, "• ").getText().toString();
        assertEquals(8, meldung.split("\n").length);
        assertTrue(Ansicht.finde(act, "3 Werktage kostenlos testen").isEnabled());

        absenden("1234", "fehler@linde.example");
        assertEquals("• Bitte eine gültige Postleitzahl (5 Ziffern) angeben.",
                Ansicht.finde(act, "• ").getText().toString());
        // Had the faulty form been sent, the stand-in would now refuse the address.
        absenden("01234", "fehler@linde.example");
        assertTrue(bestaetigt().contains("fehler@linde.example"));
    }

    @Test
    public void gleicheEmailZweimalZeigtMeldungDerZentrale() {
        absenden("01234", "doppelt@linde.example");
        bestaetigt();
        Ansicht.finde(act, "Zur Anmeldung").performClick();
        Ansicht.finde(act, "Betrieb registrieren").performClick();
        absenden("01234", "Doppelt@linde.example");
        Ansicht.warte(() -> Ansicht.finde(act, "• ") != null);
        assertEquals("• Die E-Mail-Adresse Doppelt@linde.example ist bereits registriert.",
                Ansicht.finde(act, "• ").getText().toString());
    }

    @Test
    public void ohneZentraleMeldungUndKnopfWiederBereit() {
        TresenServer.stop();
        absenden("01234", "still@linde.example");
        Ansicht.warte(() -> Ansicht.finde(act, "Die Tresen-Zentrale ist gerade nicht erreichbar") != null);
        assertTrue(Ansicht.finde(act, "3 Werktage kostenlos testen").isEnabled());
    }
}
