/*
 * Reads a text file from the app's assets as a UTF-8 string and turns any I/O failure, such as a
 * missing file, into an InvalidLicenseException.
 */
package com.brilabex.driving.licensing;

import android.content.Context;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;

public final class BrilabexLicenseKt {
   static final String readAssetsFile(Context context, String fileName) throws InvalidLicenseException {
      try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(fileName), Charsets.UTF_8)) {
         // The try-with-resources block closes the reader even when readText throws.
         return TextStreamsKt.readText(reader);
      } catch (IOException e) {
         throw new InvalidLicenseException("License file '" + fileName + "' was not found in assets.");
      }
   }
}
