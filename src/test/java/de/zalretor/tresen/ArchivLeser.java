/*
 * Test host, part of the Android stand-in: Robolectric cannot verify the signature of a package
 * archive, so the framework parses the archive's package and the JDK reads the signers of its JAR
 * signature. installiertVon gives the installed app the signer that the build signs tresen with.
 */
package de.zalretor.tresen;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivLeser extends ShadowApplicationPackageManager {
    @RealObject private ApplicationPackageManager echt;

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String pfad, int flags) {
        PackageInfo info = Shadow.directlyOn(echt, PackageManager.class, "getPackageArchiveInfo",
                ClassParameter.from(String.class, pfad), ClassParameter.from(int.class, 0));
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Certificate unterzeichner = null;
        try (JarFile jar = new JarFile(pfad, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                // The signers of an entry are known once it has been read and checked.
                try (InputStream in = jar.getInputStream(e)) {
                    in.readAllBytes();
                }
                CodeSigner[] s = e.getCodeSigners();
                if (s == null) return info;
                unterzeichner = s[0].getSignerCertPath().getCertificates().get(0);
            }
            if (unterzeichner != null) info.signingInfo = signiert(unterzeichner);
        } catch (Exception e) {
            // Not a signed archive: no signing info.
        }
        return info;
    }

    /** Records the build's signer "tresen" as the installed app's signer. */
    static void installiertVon(Context context) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/apk/signer.p12")) {
            ks.load(in, "tresen".toCharArray());
        }
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signiert(ks.getCertificate("tresen"));
    }

    private static SigningInfo signiert(Certificate c) throws Exception {
        SigningInfo si = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(si)).setSignatures(
                new Signature[] {new Signature(c.getEncoded())});
        return si;
    }
}
