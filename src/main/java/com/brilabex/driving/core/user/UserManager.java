/*
 * Manages the library's current user. Each user's record is JSON in a directory named after a
 * SHA-1 of client and user id; it is written encrypted, and as plain JSON only when the encrypted
 * write throws. setCurrentUser drives the flow: it creates the shared Encryption once, points
 * FileManager at the user's directory and reads or creates the record. It then adjusts the
 * authentication flags by comparing with LibSettings, persists the record and updates LibSettings.
 * The current user, the Encryption and a lazily built Gson are static state shared by all callers,
 * and file reads, writes and deletion synchronize on the singleton.
 */
package com.brilabex.driving.core.user;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.brilabex.driving.LibSettings;
import com.brilabex.driving.UserType;
import com.brilabex.driving.core.common.FileManager;
import com.brilabex.driving.core.common.Logger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.google.common.hash.Hashing;

import kotlin.io.FilesKt;

public final class UserManager {
    private static final String USER_PROPERTIES_FILE_ENCRYPTED = "user.json.enc";
    private static final String USER_PROPERTIES_FILE = "user.json";
    public static final int USER_FILE_VERSION = 1;

    @NonNull
    private static User currentUser;

    @Nullable
    private static Encryption encryption;

    @NonNull
    private static final Lazy<Gson> gsonDelegate = LazyKt.lazy(UserGsonFactory.INSTANCE);

    @NonNull
    public static final UserManager INSTANCE = new UserManager();

    private UserManager(){
    }

    @NonNull
    private Gson getGson() {
        return gsonDelegate.getValue();
    }

    @NonNull
    private String getUserDirName(@NonNull String clientId, @NonNull String userId) {
        // The 40-character hex SHA-1 of clientId followed by userId, so each client and user pair
        // maps to a fixed directory name; the string is encoded with the default charset.
        return Hashing.sha1().hashString(clientId + userId, Charset.defaultCharset()).toString();
    }

    /**
     * Moves the shared native and reports directories into a new user's directory. It does nothing
     * if that directory does not exist, and failures are logged rather than thrown.
     */
    private void migrateDirsToUserDir(@NonNull Context appContext, @NonNull User user) {
        try {
            File commonDir = FileManager.INSTANCE.getCommonDir(appContext);
            File userDir = new File(user.getDirPath());
            if (!userDir.exists()) {
                return;
            }

            File commonNativeDir = new File(commonDir, "native");
            if (commonNativeDir.exists()) {
                File userNativeDir = new File(userDir, "native");
                userNativeDir.mkdirs();
                commonNativeDir.renameTo(userNativeDir);
            }

            File commonReportsDir = new File(commonDir, "reports");
            if (commonReportsDir.exists()) {
                File userReportsDir = new File(userDir, "reports");
                userReportsDir.mkdirs();
                commonReportsDir.renameTo(userReportsDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.INSTANCE.debug("Failed to migrate resources");
        }
    }

    /**
     * Prefers the encrypted file. When the encryption or its writer is null, the method returns
     * with nothing written; only an exception in the encrypted path leads to the plain file.
     */
    public synchronized void writeUser(@NonNull User user) {
        try {
            File userDir = new File(user.getDirPath());
            if (!userDir.exists()) {
                userDir.mkdirs();
            }
            try {
                File encFile = new File(user.getDirPath(), USER_PROPERTIES_FILE_ENCRYPTED);
                if (!encFile.exists()) {
                    encFile.createNewFile();
                }
                new File(user.getDirPath()).mkdirs();
                Encryption encryption = UserManager.encryption;
                if (encryption == null) {
                    return;
                }
                Writer writer = encryption.writer(encFile);
                if (writer == null) {
                    return;
                }
                // Closing the writer flushes and finishes the encrypted output, so the JSON is
                // complete only after this block.
                try (Writer closingWriter = writer) {
                    getGson().toJson(user, closingWriter);
                }
                return;
            } catch (Exception e) {
                Logger.INSTANCE.logE("Error while encrypted writing user: " + e.getMessage());
            }
            // Fall back to the plain file when the encrypted write failed
            File file = new File(user.getDirPath(), USER_PROPERTIES_FILE);
            if (!file.exists()) {
                file.createNewFile();
            }
            new File(user.getDirPath()).mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
                getGson().toJson(user, writer);
            }
        } catch (IOException e) {
            // An IOException from the plain fallback leaves the method unchecked, so callers need
            // no throws clause.
            throw rethrow(e);
        }
    }

    /**
     * A plain user.json takes precedence over the encrypted file and marks the record as legacy,
     * to be deleted and then rewritten encrypted.
     */
    @Nullable
    private synchronized User readUser(@NonNull File userDirFile) throws FileNotFoundException {
        boolean isLegacy = false;
        File file = new File(userDirFile, USER_PROPERTIES_FILE);
        Reader reader;
        if (file.exists()) { // Plain file of the older version exists
            isLegacy = true;
            reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8);
        } else {
            file = new File(userDirFile, USER_PROPERTIES_FILE_ENCRYPTED);
            if (file.exists()) { // Encrypted file exists
                reader = encryption != null ? encryption.reader(file) : null;
                // A null reader also comes from a collected Context or a missing Encryption, and
                // the file is deleted in those cases too.
                if (reader == null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete(); // Can't decrypt file??? Clear it!
                }
            } else {
                reader = null; // No file to be read
            }
        }
        User user = null;
        try {
            if (reader != null) {
                try (Reader closingReader = reader) {
                    User parsedUser = getGson().fromJson(closingReader, User.class);
                    if (parsedUser == null) return null;

                    @Nullable Integer userFileVersion = parsedUser.getUserFileVersion$driving_lib_gmsProduction();

                    // This early return skips the deletion below, so a legacy file with a rejected
                    // version is deleted here; otherwise it would be read first at every login.
                    if (userFileVersion == null || userFileVersion != USER_FILE_VERSION) {
                        //noinspection ResultOfMethodCallIgnored
                        if (isLegacy) file.delete();
                        return null;
                    }
                    // The directory path comes from the file's canonical parent, since dirPath is
                    // not stored in the JSON.
                    String userDirPath = file.getParentFile() != null ? file.getParentFile().getCanonicalPath() : null;
                    if (userDirPath == null) return null;
                    parsedUser.setDirPath(userDirPath);
                    user = parsedUser;
                }
            }
            if (isLegacy) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                if (user != null) {
                    // writeUser synchronizes on the same singleton; Java monitors are reentrant,
                    // so this nested call does not block.
                    writeUser(user);
                }
            }
        } catch (Exception e) {
            // Parsing and I/O errors are only logged; the returned user is null unless the failure
            // came after it was set.
            Logger.INSTANCE.logE("Error while reading user: " + e.getMessage());
        }
        return user;
    }

    /**
     * Uses the client, user and type last stored in LibSettings. It returns false only when that
     * login throws and true otherwise, whether or not the user changed.
     */
    public boolean loginIfNeeded(@NonNull Context appContext) {
        if (!isCurrentUserSet()) {
            try {
                LibSettings settings = LibSettings.Companion.get(appContext);
                setCurrentUser(appContext, settings.getClientId(), settings.getUserId(), settings.getUserType());
            } catch (Exception e) {
                Logger.INSTANCE.logE("Failed to login user: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public boolean setCurrentUser(@NonNull Context appContext, @NonNull String clientId, @NonNull String userId, @NonNull UserType userType) throws IOException {
        if (encryption == null) {
            encryption = new Encryption(appContext);
        }

        FileManager.INSTANCE.setUserDirName(getUserDirName(clientId, userId));
        File userDirFile = FileManager.INSTANCE.getUserDir(appContext);
        User user = null;
        if (userDirFile.exists()) {
            user = readUser(userDirFile);
            // A stored record keeps its tokens and flags, but the type passed in replaces the
            // stored one.
            if (user != null) user.setUserType(userType);
        }

        if (user == null) {
            // A fresh user has empty tokens and expiry times of -1, so shouldRefreshToken is false
            // and the refresh-expiry branch below cannot fire.
            user = new User(userId, clientId, userType, "", -1, "", -1, USER_FILE_VERSION);
            user.setDirPath(userDirFile.getCanonicalPath());
            writeUser(user);
            migrateDirsToUserDir(appContext, user);
        }
        currentUser = user;

        LibSettings settings = LibSettings.Companion.get(appContext);
        // Compared against the settings before they are overwritten at the end, so the result
        // reports whether the previous login was for a different client or user.
        boolean userChanged = !getCurrentUser().isUser(settings.getUserId(), settings.getClientId());
        long tokenExpDate = getCurrentUser().getRefreshTokenExpirationDate();
        // Check whether user is changed
        if (!Objects.equals(settings.getClientId(), clientId)) { // Another client
            getCurrentUser().setShouldAuthenticateAtInit(true);
            getCurrentUser().setShouldAuthenticateAtRequest(true);
            getCurrentUser().setToken("");
        } else if (!Objects.equals(settings.getUserId(), userId) || TextUtils.isEmpty(getCurrentUser().getToken())) { // Another user or invalid token
            getCurrentUser().setShouldAuthenticateAtRequest(true);
            getCurrentUser().setToken("");
        } else if (tokenExpDate > 0 && tokenExpDate - new Date().getTime() < 0) { // Refresh token has expired
            getCurrentUser().setShouldAuthenticateAtRequest(true);
        }
        // The record is persisted with these changes before LibSettings is updated.
        getCurrentUser().setLastUpdatedTimestamp(new Date().getTime());
        writeUser(getCurrentUser());
        // Update stored data
        settings.setUserId(userId);
        settings.setClientId(clientId);
        settings.setUserType(userType);


        return userChanged;
    }

    public boolean isCurrentUserSet() {
        return currentUser != null;
    }

    /**
     * Holds null until setCurrentUser has run, so check isCurrentUserSet or call loginIfNeeded
     * first.
     */
    @NonNull
    public User getCurrentUser() {
        return currentUser;
    }

    public void updateCurrentUserActivityTimestamp() {
        User user = getCurrentUser();
        user.setLastUpdatedTimestamp(new Date().getTime());
        writeUser(user);
    }

    /**
     * Every user with a readable record under the common directory, the current one included.
     */
    @NonNull
    public List<User> getUsers(@NonNull Context appContext) {
        List<User> users = new ArrayList<>();
        // Any subdirectory without a readable record yields null and is skipped; reading can also
        // delete an undecryptable record or rewrite a legacy one.
        File[] userDirs = FileManager.INSTANCE.getCommonDir(appContext).listFiles(File::isDirectory);
        if (userDirs != null) {
            for (File userDir : userDirs) {
                try {
                    User user = readUser(userDir);
                    if (user != null) {
                        users.add(user);
                    }
                } catch (FileNotFoundException e) {
                    Logger.INSTANCE.logE("Failed to read user: " + e.getMessage());
                }
            }
        }
        return users;
    }

    /**
     * Removes the whole user directory, record and migrated data alike; the in-memory current user
     * is left unchanged.
     */
    public synchronized void deleteUser(@NonNull User user) {
        File userDirFile = new File(user.getDirPath());
        if (userDirFile.exists()) {
            FilesKt.deleteRecursively(userDirFile);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
