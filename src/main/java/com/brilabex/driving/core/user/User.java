/*
 * Holds one user's identity and authentication state, and Gson serializes it to and from JSON
 * under the listed names. Identity is the pair of userId and clientId, which equals, hashCode and
 * isUser all compare. Tokens, their expiration times and the two authentication flags change
 * through setters or update. The directory path is transient, so it is never written to JSON and
 * must be set after a record is read.
 */
package com.brilabex.driving.core.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilabex.driving.UserType;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class User {
    @SerializedName("userId")
    @NonNull
    final private String userId;

    @SerializedName("clientId")
    @NonNull
    final private String clientId;

    @SerializedName("userType")
    @NonNull
    private UserType userType;

    @SerializedName("token")
    @NonNull
    private String token;

    /**
     * Milliseconds since the epoch, compared against the current time; shouldRefreshToken treats
     * values of zero or below as no expiry.
     */
    @SerializedName("tokenExpirationDate")
    private long tokenExpirationDate;

    @SerializedName("refreshToken")
    @NonNull
    private String refreshToken;

    @SerializedName("refreshTokenExpirationDate")
    private long refreshTokenExpirationDate;

    @SerializedName("userFileVersion")
    @Nullable
    private final Integer userFileVersion; // For reading version

    @SerializedName("shouldAuthenticateAtInit")
    private boolean shouldAuthenticateAtInit;

    @SerializedName("shouldAuthenticateAtRequest")
    private boolean shouldAuthenticateAtRequest;

    /**
     * Not serialized; it stays empty after construction until setDirPath is called.
     */
    @NonNull
    private transient String dirPath;

    @SerializedName("lastUpdatedTimestamp")
    @Nullable
    private Long lastUpdatedTimestamp;

    public User(@NonNull String userId, @NonNull String clientId, @NonNull UserType userType, @NonNull String token, long tokenExpirationDate, @NonNull String refreshToken, long refreshTokenExpirationDate, @Nullable Integer userFileVersion) {
        this.userId = userId;
        this.clientId = clientId;
        this.userType = userType;
        this.token = token;
        this.tokenExpirationDate = tokenExpirationDate;
        this.refreshToken = refreshToken;
        this.refreshTokenExpirationDate = refreshTokenExpirationDate;
        this.userFileVersion = userFileVersion;
        // A new instance starts with an empty directory path and both authentication flags true.
        dirPath = "";
        shouldAuthenticateAtInit = true;
        shouldAuthenticateAtRequest = true;
        lastUpdatedTimestamp = new Date().getTime();
    }

    // Default-arguments constructor: bit 0x80 of the mask selects file version 1
    public User(@NonNull String userId, @NonNull String clientId, @NonNull UserType userType, @NonNull String token, long tokenExpirationDate, @NonNull String refreshToken, long refreshTokenExpirationDate, @Nullable Integer userFileVersion, int defaultsMask, @Nullable DefaultConstructorMarker marker) {
        // Only bit 0x80 of the mask is read; every other bit and the marker are ignored, and a
        // clear bit keeps the passed version, null included.
        this(userId, clientId, userType, token, tokenExpirationDate, refreshToken, refreshTokenExpirationDate, (defaultsMask & 0x80) != 0 ? Integer.valueOf(1) : userFileVersion);
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @NonNull
    public UserType getUserType() {
        return userType;
    }

    public void setUserType(@NonNull UserType userType) {
        this.userType = userType;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public void setToken(@NonNull String token) { this.token = token; }

    public long getTokenExpirationDate() {
        return tokenExpirationDate;
    }

    public void setTokenExpirationDate(long tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    @NonNull
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(@NonNull String refreshToken) { this.refreshToken = refreshToken; }

    public long getRefreshTokenExpirationDate() {
        return refreshTokenExpirationDate;
    }

    public void setRefreshTokenExpirationDate(long refreshTokenExpirationDate) {
        this.refreshTokenExpirationDate = refreshTokenExpirationDate;
    }

    public boolean getShouldAuthenticateAtInit() { return shouldAuthenticateAtInit; }

    public void setShouldAuthenticateAtInit(boolean shouldAuthenticateAtInit) { this.shouldAuthenticateAtInit = shouldAuthenticateAtInit; }

    public boolean getShouldAuthenticateAtRequest() { return shouldAuthenticateAtRequest; }

    public void setShouldAuthenticateAtRequest(boolean shouldAuthenticateAtRequest) { this.shouldAuthenticateAtRequest = shouldAuthenticateAtRequest; }

    @NonNull
    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(@NonNull String dirPath) {
        this.dirPath = dirPath;
    }

    @Nullable
    public Long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(@Nullable Long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    /**
     * UserManager.readUser reads this to reject records whose version is null or differs from the
     * current file version.
     */
    @Nullable
    public Integer getUserFileVersion$driving_lib_gmsProduction() {
        return userFileVersion;
    }

    /**
     * True when an expiry is set and less than one hour (3,600,000 ms) remains, or the expiry has
     * already passed. Example: an expiry 30 minutes ahead gives 1,800,000 < 3,600,000, so true; an
     * expiry of -1 fails the first test and gives false.
     */
    public boolean shouldRefreshToken() {
        return tokenExpirationDate > 0 && tokenExpirationDate - new Date().getTime() < 60 * 60 * 1000;
    }

    /**
     * Replaces both tokens and their expiry times unconditionally; a null flag argument leaves the
     * stored flag unchanged.
     */
    public void update(@NonNull String token, long tokenExpirationDate, @NonNull String refreshToken, long refreshTokenExpirationDate, @Nullable Boolean shouldAuthenticateAtInit, @Nullable Boolean shouldAuthenticateAtRequest) {
        this.token = token;
        this.tokenExpirationDate = tokenExpirationDate;
        this.refreshToken = refreshToken;
        this.refreshTokenExpirationDate = refreshTokenExpirationDate;
        if (shouldAuthenticateAtInit != null) {
            this.shouldAuthenticateAtInit = shouldAuthenticateAtInit;
        }
        if (shouldAuthenticateAtRequest != null) {
            this.shouldAuthenticateAtRequest = shouldAuthenticateAtRequest;
        }
    }

    /**
     * Case-sensitive match on both ids; equals uses it, and UserManager uses it to detect a user
     * switch.
     */
    public boolean isUser(@NonNull String userId, @NonNull String clientId) {
        return this.userId.equals(userId) && this.clientId.equals(clientId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal users hash alike; tokens
        // and flags play no part.
        int result = userId.hashCode();
        result = 31 * result + clientId.hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        // The other object's isUser is asked with this object's ids, which is symmetric because
        // both sides use String.equals.
        return obj instanceof User && ((User) obj).isUser(userId, clientId);
    }
}
