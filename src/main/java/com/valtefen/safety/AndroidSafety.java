/*
 * Runs a SafetyNet attestation for a Unity caller and reports the outcome back as one string
 * message. Attest checks Google Play services availability, then starts the asynchronous attest
 * task, whose success and failure listeners share the PluginCallback built for that call. Each
 * result reaches Unity as a three-character MessageCode followed by a payload: the JWS result on
 * success, empty otherwise.
 */
package com.valtefen.safety;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public class AndroidSafety {
    private Context _context;

    public AndroidSafety(Context context) {
        _context = context;
    }

    /**
     * Returns before any result exists; the outcome arrives later on the Unity object named by
     * receiver, through its method.
     */
    public void Attest(final byte[] nonce, final String apiKey, String receiver, String method) {
        final PluginCallback callback = new PluginCallback(receiver, method);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any status but SUCCESS, including an installed Play services older than the version
        // passed here, sends code "000" and skips the SafetyNet call.
        int apiAvailabilityResult = apiAvailability.isGooglePlayServicesAvailable(_context, 13000000);
        if (apiAvailabilityResult != ConnectionResult.SUCCESS) {
            callback.Invoke(MessageCode.GooglePlayServicesNotAvailableErr, "");
            return;
        }

        // Only one listener fires for a task, depending on how the task completes, so Unity gets
        // at most one message per call.
        SafetyNet.getClient(_context)
                .attest(nonce, apiKey)
                .addOnSuccessListener(new AttestSuccessListener(callback))
                .addOnFailureListener(new AttestFailureListener(callback));
    }

    private class AttestFailureListener implements OnFailureListener {
        private PluginCallback _callback;

        public AttestFailureListener(PluginCallback callback) {
            _callback = callback;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // Both branches send the same code with an empty payload, so Unity sees any failure
            // the same way.
            if (e instanceof ApiException) {
                _callback.Invoke(MessageCode.AttestFailed, "");
            } else {
                _callback.Invoke(MessageCode.AttestFailed, "");
            }
        }
    }

    private class AttestSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
        private PluginCallback _callback;

        public AttestSuccessListener(PluginCallback callback) {
            _callback = callback;
        }

        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            // The token is passed through unparsed; for example, "abc" reaches Unity as "001abc".
            String jwsResult = response.getJwsResult();
            _callback.Invoke(MessageCode.AttestSucceeded, jwsResult);
        }
    }

    private class PluginCallback {
        private String _receiver;
        private String _method;

        public PluginCallback(String receiver, String method) {
            _receiver = receiver;
            _method = method;
        }

        // Sends the result code immediately followed by the payload to the Unity receiver.
        public void Invoke(String code, String message) {
            UnityPlayer.UnitySendMessage(_receiver, _method, String.format("%s%s", code, message));
        }
    }

    /**
     * Every code is three characters long, so the receiver can split the code from the payload
     * without a separator.
     */
    private static class MessageCode {
        public static String AttestSucceeded = "001";
        public static String AttestFailed = "002";
        public static String GooglePlayServicesNotAvailableErr = "000";
    }
}
