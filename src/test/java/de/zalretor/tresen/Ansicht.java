package de.zalretor.tresen;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: finds the text views of the shown screen and waits for background work. */
final class Ansicht {
    private Ansicht() {}

    /** All TextViews (buttons, inputs and checkboxes included) of the tree, in screen order. */
    static List<TextView> texte(View v) {
        List<TextView> liste = new ArrayList<>();
        sammeln(v, liste);
        return liste;
    }

    private static void sammeln(View v, List<TextView> liste) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) liste.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sammeln(((ViewGroup) v).getChildAt(i), liste);
    }

    /** The first shown view of the activity whose text starts with anfang, or null. */
    static TextView finde(Activity act, String anfang) {
        for (TextView t : texte(act.getWindow().getDecorView()))
            if (t.getText().toString().startsWith(anfang)) return t;
        return null;
    }

    /** Runs the main looper until bedingung holds, for at most 20 seconds. */
    static void warte(BooleanSupplier bedingung) {
        long ende = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (bedingung.getAsBoolean()) return;
            if (System.currentTimeMillis() > ende) throw new AssertionError("Zeit abgelaufen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
