/*
 * Base64 helpers for license parsing: one returns the raw bytes, and the other decodes to a UTF-8
 * string and turns decoding errors into InvalidLicenseException.
 */
package com.brilabex.driving.licensing;

import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class LicenseProviderKt {
   static final byte[] base64ToByteArray(String base64) {
      // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException here, and the
      // caller must handle it.
      return Base64.decode(base64, 0);
   }

   static final String base64ToString(String base64) throws InvalidLicenseException {
      String decoded;
      try {
         byte[] bytes = Base64.decode(base64, 0);
         Intrinsics.checkNotNullExpressionValue(bytes, "decode(this, Base64.DEFAULT)");
         decoded = new String(bytes, Charsets.UTF_8);
      } catch (IllegalArgumentException e) {
         throw new InvalidLicenseException("Failed to decode license.");
      }

      return decoded;
   }
}
