/*
 * Checks the message that the plug-in sends to Unity after an attestation, for three cases: a
 * successful attestation, a failed one, and Play services that are too old. Each test captures
 * standard output and calls AttestExample.attest. The plug-in's message then arrives as one
 * printed line, and the test compares it with a result code.
 */
package com.valtefen.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AndroidSafetyTest {
    /**
     * The printed line starts with this prefix, and the plug-in's result code follows directly
     * after "message=".
     */
    private static final String SENT = "UnitySendMessage gameObject=" + AttestExample.RECEIVER
            + " method=" + AttestExample.METHOD + " message=";
    /**
     * At 27 bytes, this nonce is above the 16-byte minimum below which the client refuses to
     * attest.
     */
    private static final byte[] NONCE = "a nonce of 16 bytes or more".getBytes(StandardCharsets.UTF_8);

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream standardOutput;

    @Before
    public void captureStandardOutput() {
        standardOutput = System.out;
        // Autoflush is on, so each printed line is already in the buffer when the test reads it.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void restoreStandardOutput() {
        // Restoring the original stream keeps output from later tests out of this buffer.
        System.setOut(standardOutput);
    }

    private String[] sentLines() {
        // Trimming drops the final newline, so a single message splits into exactly one element
        // rather than a trailing empty one.
        return output.toString().trim().split("\n");
    }

    @Test
    public void attestedSendsSuccessCodeThenJwsCarryingTheNonce() throws Exception {
        // 13000000 passes while 12999999 in the last test gives code 000, so together they fix the
        // required version exactly.
        AttestExample.attest(13000000L, NONCE, "api-key");

        String[] lines = sentLines();
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].startsWith(SENT + "001"));
        // What follows the "001" code is the JWS itself, made of header, payload and signature
        // joined by dots.
        String[] jws = lines[0].substring((SENT + "001").length()).split("\\.");
        assertEquals(3, jws.length);
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8));
        // The payload holds the nonce as standard padded Base64 of the raw bytes, even though the
        // JWS parts themselves are URL-safe.
        assertEquals(Base64.getEncoder().encodeToString(NONCE), payload.getString("nonce"));
    }

    @Test
    public void failedAttestSendsFailureCodeAlone() {
        AttestExample.attest(13000000L, NONCE, "");

        // Joining with "|" makes any extra line show up in the mismatch, so this checks that the
        // failure code was sent alone.
        assertEquals(SENT + "002", String.join("|", sentLines()));
    }

    @Test
    public void playServicesOlderThanRequiredSendsUnavailableCodeAlone() {
        AttestExample.attest(12999999L, NONCE, "api-key");

        assertEquals(SENT + "000", String.join("|", sentLines()));
    }
}
