/*
 * Test host, part of the Android stand-in: a PackageInstaller session that keeps the bytes the
 * app writes, so that a test or the start can see what reached the install.
 */
package de.zalretor.tresen;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ApkSitzung extends ShadowPackageInstaller.ShadowSession {
    /** Bytes of the last committed session, or null. */
    static byte[] installiert;
    private final ByteArrayOutputStream geschrieben = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long versatz, long laenge) {
        return geschrieben;
    }

    @Implementation
    @Override
    protected void commit(IntentSender rueckmeldung) {
        installiert = geschrieben.toByteArray();
        super.commit(rueckmeldung);
    }
}
