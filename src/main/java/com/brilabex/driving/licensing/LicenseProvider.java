package com.brilabex.driving.licensing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.brilabex.driving.licensing.license_file.License;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

/**
 * Object responsible for parsing , decoding and verifying the license
 */
public final class LicenseProvider {
    /**
     * JCA name for an RSA signature over a SHA-256 digest.
     */
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    static {
        // Loads the native library behind nativeGetKey. It runs before INSTANCE is created, so
        // every call can reach the key.
        System.loadLibrary("Driving");
    }

    public static final LicenseProvider INSTANCE = new LicenseProvider();

    private LicenseProvider() {}

    /**
     * Verifies the signature
     * @param headerBase64 license header part encoded to base64
     * @param payloadBase64 license payload part encoded to base64
     * @param signatureBase64 signature encoded to base64
     * @return true if signature was verified, false otherwise
     */
    private boolean verifySignature(String headerBase64, String payloadBase64, String signatureBase64) throws InvalidLicenseException {
        try {
            // The signed bytes are the two base64 segments joined by a dot, exactly as they appear
            // in the license, not their decoded content.
            String unsignedLicense = headerBase64 + "." + payloadBase64;
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);

            // Init signature with a public key
            signature.initVerify(getPublicKey());
            signature.update(unsignedLicense.getBytes(Charsets.UTF_8));

            // Remove header and footer of encoded key in the base64 string from the signature
            String signBase64
                = signatureBase64.replace('-', '+')
                                .replace('_', '/');
            // The URL-safe characters were mapped to the standard base64 alphabet above. When a
            // marker is absent, the fallback returns the string unchanged.
            String afterHeader = StringsKt.substringAfter(signBase64, "-----BEGIN PUBLIC KEY-----", signBase64);
            String signatureWithoutFooters = StringsKt.substringBefore(afterHeader, "-----END PUBLIC KEY-----", afterHeader);

            // A mismatch returns false. Malformed base64, in either the signature or the key,
            // throws IllegalArgumentException and is reported as a decode failure.
            return signature.verify(LicenseProviderKt.base64ToByteArray(signatureWithoutFooters));
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidLicenseException("Missing algorithm for verifying signature.");
        } catch (InvalidKeyException e) {
            throw new InvalidLicenseException("Invalid key provided.");
        } catch (InvalidKeySpecException e) {
            throw new InvalidLicenseException("Invalid keyspec provided.");
        } catch (SignatureException e) {
            throw new InvalidLicenseException("Invalid signature.");
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException("Failed to decode license.");
        }
    }


    /**
     * Parses content of license into header, payload and signature.
     * Verifies authenticity of signature.
     * Returns decoded License object
     *
     * @param license license in base64 sign-able format including header and signature.
     */
    @SuppressWarnings("unused")
    public License parseLicense(String license) throws InvalidLicenseException {
        // Limit -1 keeps trailing empty segments, so "a.b." gives three parts with an empty
        // signature rather than two. Parts after the third are ignored.
        List<String> licenseParts = Arrays.asList(license.split("\\.", -1));

        if (licenseParts.size() < 3) {
            throw new InvalidLicenseException("Invalid license format.");
        }

        String headerBase64 = licenseParts.get(0);
        // Header is not processed, only one license type is supported
        String payloadBase64 = licenseParts.get(1);
        String signatureBase64 = licenseParts.get(2);

        // The payload is decoded only after the signature has been verified.
        if (!verifySignature(headerBase64, payloadBase64, signatureBase64)) {
            throw new InvalidLicenseException("Signature was not verified.");
        }

        // ZZZZZ expects an ISO offset such as +01:00 on every date field of the payload.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ").create();
        // Bad base64 here already throws InvalidLicenseException from the helper.
        String plainJson = LicenseProviderKt.base64ToString(payloadBase64);

        try {
            // Gson returns null for an empty payload, so callers may receive null.
            return gson.fromJson(plainJson, License.class);
        } catch (JsonSyntaxException e) {
            throw new InvalidLicenseException("Invalid JSON syntax of payload.");
        }
    }

    /**
     * Obtains the license public key from the native library
     * and returns PublicKey object.
     *
     * @return PublicKey object containing license public key
     */
    private PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key must be base64 of a DER X.509 SubjectPublicKeyInfo; otherwise generatePublic
        // throws InvalidKeySpecException.
        String base64 = nativeGetKey();

        // From base64 encoded key.
        return KeyFactory
                    .getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(LicenseProviderKt.base64ToByteArray(base64)));
    }

    /**
     * Obtains license public key from native library function.
     *
     * @return public key base64 encoded String
     */
    private native String nativeGetKey();
}
