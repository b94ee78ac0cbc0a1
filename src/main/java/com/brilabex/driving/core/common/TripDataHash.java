/*
 * Computes an HMAC-SHA256 of a string, keyed with a salt string returned by the native Driving
 * library, and returns it Base64-encoded without line breaks. The library loads when the class
 * initializes.
 */
package com.brilabex.driving.core.common;

import android.util.Base64;

import kotlin.text.Charsets;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TripDataHash {
    private static final String HASHING_ALGORITHM = "HmacSHA256";
    public static final TripDataHash INSTANCE = new TripDataHash();

    static {
        System.loadLibrary("Driving");
    }

    private TripDataHash() {
    }

    private final native String nativeGetSalt();

    public final String getHash(String text) {
        try {
            // The salt is fetched and a new Mac is created on every call, so calls share no Mac
            // state.
            String salt = nativeGetSalt();
            Mac mac = Mac.getInstance(HASHING_ALGORITHM);
            Charset charset = Charsets.UTF_8;
            byte[] bytes = salt.getBytes(charset);
            mac.init(new SecretKeySpec(bytes, HASHING_ALGORITHM));
            // A 32-byte digest encodes to 44 Base64 characters.
            byte[] encode = Base64.encode(mac.doFinal(text.getBytes(charset)), Base64.NO_WRAP);
            return new String(encode, charset);
        } catch (GeneralSecurityException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
