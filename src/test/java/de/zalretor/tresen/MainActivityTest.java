package de.zalretor.tresen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startZurRegistrierungUndZurueck() {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(Ansicht.finde(act, "Tresen"));
        Ansicht.finde(act, "Betrieb registrieren").performClick();
        assertNotNull(Ansicht.finde(act, "3 Werktage kostenlos testen"));
        Ansicht.finde(act, "Zurück").performClick();
        assertNotNull(Ansicht.finde(act, "Betrieb registrieren"));
        assertNull(Ansicht.finde(act, "Zurück"));
    }
}
