// Stand-in for the attestation result that the SafetyNet service hands back inside the response,
// whose type is internal to the client library: a Robolectric shadow holding the JWS itself.
package playservices;

import com.google.android.gms.safetynet.SafetyNetApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SafetyNetApi.AttestationResponse.class)
public class ShadowAttestationResponse {
    String jwsResult;

    @Implementation
    public String getJwsResult() {
        return jwsResult;
    }
}
