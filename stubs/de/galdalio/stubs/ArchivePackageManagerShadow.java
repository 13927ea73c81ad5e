// Stand-in for Android's APK archive parser under Robolectric, whose own signature check fails on
// this JDK: package name and versions come from Robolectric's parser, the signers from the
// archive's JAR signature, read and verified with java.util.jar.
package de.galdalio.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchivePackageManagerShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Flags are ignored: the super call gets 0 and signingInfo is always filled, whereas
        // Android fills it only when GET_SIGNING_CERTIFICATES is requested.
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null) return null;
        SigningInfo signing = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(signing);
        shadow.setSignatures(signers(path));
        info.signingInfo = signing;
        return info;
    }

    /** The certificates that sign every entry of the archive; none when any entry is unsigned or broken. */
    private static Signature[] signers(String path) {
        Set<Certificate> common = null;
        // Only v1 JAR signatures are read here; Android's parser also accepts APK Signature Scheme
        // v2 and v3 signatures.
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return new Signature[0];
                Set<Certificate> these = new LinkedHashSet<>(Arrays.asList(certificates));
                if (common == null) common = these; else common.retainAll(these);
            }
            if (common == null) return new Signature[0];
            Signature[] result = new Signature[common.size()];
            int index = 0;
            for (Certificate certificate : common) result[index++] = new Signature(certificate.getEncoded());
            return result;
        } catch (Exception broken) {
            return new Signature[0];
        }
    }
}
