package com.valtefen.safety;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Does Unity's part: creates the plug-in and calls Attest, so that the UnityPlayer stand-in prints
 * what the Unity object would receive. Run it with
 * mvn -q test -Dtest=AttestExample -Dnonce=... -DapiKey=... -DplayServices=13000000
 * where playServices is the version code of the Play services app on the device (absent: none).
 */
@RunWith(RobolectricTestRunner.class)
public class AttestExample {
    static final String RECEIVER = "SafetyReceiver";
    static final String METHOD = "OnAttest";

    @Test
    public void attest() {
        String playServices = System.getProperty("playServices");
        attest(playServices == null ? null : Long.valueOf(playServices),
                System.getProperty("nonce", "").getBytes(StandardCharsets.UTF_8),
                System.getProperty("apiKey", ""));
    }

    static void attest(Long playServicesVersion, byte[] nonce, String apiKey) {
        Context context = RuntimeEnvironment.getApplication();
        if (playServicesVersion != null) {
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
            playServices.setLongVersionCode(playServicesVersion);
            shadowOf(context.getPackageManager()).installPackage(playServices);
        }
        new AndroidSafety(context).Attest(nonce, apiKey, RECEIVER, METHOD);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
