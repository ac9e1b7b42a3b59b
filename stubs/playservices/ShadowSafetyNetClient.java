// Stand-in for the Play services app's SafetyNet service and Google's attestation server behind it:
// a Robolectric shadow that refuses what the real service refuses and otherwise answers with a JWS
// computed from the request, signed with HMAC-SHA256 keyed with the API key.
package playservices;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {
    private static final int MIN_NONCE_LENGTH = 16;

    @RealObject
    private SafetyNetClient client;

    @Implementation
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (nonce == null || nonce.length < MIN_NONCE_LENGTH || apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        ShadowAttestationResponse shadow = Shadow.extract(response);
        shadow.jwsResult = jws(nonce, apiKey);
        return Tasks.forResult(response);
    }

    private String jws(byte[] nonce, String apiKey) {
        try {
            // A real attestation JWS is signed by Google with RS256 and carries a certificate
            // chain. This one is HS256 with no chain, so it cannot be checked against Google's
            // certificates.
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            // The real payload also carries integrity verdicts such as ctsProfileMatch and
            // basicIntegrity. This one has only the nonce, time and package name.
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", client.getApplicationContext().getPackageName());
            String signed = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + base64Url(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
