package com.obterel.vk6000;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Robolectric runs this in place of MainApplication (it looks for "Test" + the manifest's
 * application class). It completes what Android's installer does and Robolectric leaves out:
 * the package gets the certificate it is signed with, read and verified from the signed
 * resources apk (test_config.properties' android_resource_apk) as the installer reads an APK.
 * Then the app starts as usual.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Installed before super.onCreate, so the package already carries its signers when the app
        // starts.
        installSigners(this, signersOf(resourceApk()));
        super.onCreate();
    }

    static File resourceApk() {
        Properties config = new Properties();
        // Without this properties file on the test classpath, loading fails and the app does not
        // start.
        try (InputStream in = TestMainApplication.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new File(config.getProperty("android_resource_apk"));
    }

    /** The verified signer certificates of the package file (none if it is unsigned). */
    static Signature[] signersOf(File apk) {
        // The second argument turns on verification, so a tampered entry throws while it is read.
        try (JarFile jar = new JarFile(apk, true)) {
            // Every APK has a manifest entry; if it is missing, the lookup fails into the
            // IllegalStateException below.
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // The certificates of an entry are known once it has been read to the end.
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            Certificate[] certificates = entry.getCertificates();
            // An unsigned file gives an empty array, not an error.
            if (certificates == null)
                return new Signature[0];
            Signature[] signers = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++)
                signers[i] = new Signature(certificates[i].getEncoded());
            return signers;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the signature of " + apk, e);
        }
    }

    static void installSigners(Context context, Signature[] signers) {
        // This is the package info the shadow package manager hands out, so later queries see the
        // change.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signingInfo = new SigningInfo();
        // SigningInfo has no public setter; the shadow fills it.
        shadowOf(signingInfo).setSignatures(signers);
        info.signingInfo = signingInfo;
        // Both the newer and the older field are set, so either way of reading gets the same
        // certificates.
        info.signatures = signers;
    }
}
