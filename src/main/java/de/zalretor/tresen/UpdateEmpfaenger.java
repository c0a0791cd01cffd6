/*
 * Handles PackageInstaller status broadcasts. Only when an install waits for user confirmation
 * does it start the confirmation activity carried in the intent; every other status is ignored.
 */
package de.zalretor.tresen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Nimmt das Ergebnis einer Paketinstallation entgegen und startet,
 *  falls eine Bestätigung durch den Nutzer nötig ist, den
 *  Bestätigungsdialog. */
public class UpdateEmpfaenger extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent dialog = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (dialog == null) return;
        // A receiver's context has no activity task, so the dialog needs NEW_TASK to start.
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(dialog);
        } catch (Exception ignored) {}
    }
}
