/*
 * Opens UTF-8 readers and writers over files encrypted with AndroidX EncryptedFile. It uses one
 * AES-256-GCM master key built at construction and a streaming AES-256-GCM-HKDF scheme with 4 KB
 * segments. The Context is held weakly, so both reader and writer return null once it has been
 * collected.
 */
package com.brilabex.driving.core.user;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import kotlin.text.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

public final class Encryption {

    @NonNull
    private final WeakReference<Context> wContext;

    @NonNull
    private final EncryptedFile.FileEncryptionScheme encryptionScheme;

    @NonNull
    private final MasterKey masterKey;

    public Encryption(@NonNull Context context) throws IOException {
        this.wContext = new WeakReference<>(context);
        this.encryptionScheme = EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB;
        try {
            this.masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException from building the key escapes the constructor even though
            // only IOException is declared.
            throw rethrow(e);
        }
    }

    @Nullable
    public Reader reader(@NonNull File file) {
        Context context = this.wContext.get();
        if (context == null) {
            return null;
        }
        try {
            EncryptedFile encryptedUserFile = new EncryptedFile.Builder(context,
                    file,
                    this.masterKey,
                    this.encryptionScheme
            ).build();
            // Any failure, such as a file that can't be decrypted with this key, is printed and
            // ends in null rather than an exception.
            return new InputStreamReader(encryptedUserFile.openFileInput(), Charsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Writer writer(@NonNull File file) throws IOException, GeneralSecurityException {
        Context context = this.wContext.get();
        if (context == null) {
            return null;
        }
        // EncryptedFile will not open output over an existing file, so the old content is removed
        // first.
        if (file.exists()) {
            file.delete();
        }

        EncryptedFile encryptedUserFile = new EncryptedFile.Builder(context,
                file,
                masterKey,
                encryptionScheme
        ).build();

        // The caller owns this writer and must close it for the encrypted output to be finished.
        return new OutputStreamWriter(encryptedUserFile.openFileOutput(), Charsets.UTF_8);

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
