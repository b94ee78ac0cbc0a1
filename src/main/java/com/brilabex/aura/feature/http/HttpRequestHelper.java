/*
 * Carries one engine HTTP request to LowHttpFeature. The id, method, host, script, body, flags and
 * data module are fixed at construction. Two mutable lists of name/value pairs are filled in
 * afterwards, and the is* getters test single bits of the flags.
 */
package com.brilabex.aura.feature.http;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request of the engine. Method 1 = GET, 2 = POST, 3 = PUT; ixDataModule names the part
 * of the engine its traffic is counted for.
 */
public class HttpRequestHelper {

    /**
     * A name/value pair used for both parameters and headers; its fields are public and can be
     * changed.
     */
    public static class Variable {
        public String name;
        public String value;

        public Variable(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final int mId;
    private final int mMethod;
    private final String mHost;
    private final String mScript;
    private final String mBody;
    /**
     * A sum of FLAG_ bits; for example 9 is FLAG_PACKED | FLAG_SYNCHRONOUS, for which isPacked and
     * isSynchronous are true.
     */
    private final int mFlags;
    private final int mIxDataModule;
    /**
     * Both lists start empty and are handed out as they are, so a caller's additions show up in
     * every later read.
     */
    private final List<Variable> mVariables = new ArrayList<>();
    private final List<Variable> mHeaderVariables = new ArrayList<>();

    /**
     * Each flag is its own bit, so flags combine by OR and are tested independently.
     */
    public static final int FLAG_PACKED = 1;
    public static final int FLAG_BINARY_SENDER = 2;
    public static final int FLAG_BINARY_RECEIVER = 4;
    public static final int FLAG_SYNCHRONOUS = 8;

    public HttpRequestHelper(int id, int method, String host, String script, String body, int flags, int ixDataModule) {
        mId = id;
        mMethod = method;
        mHost = host;
        mScript = script;
        mBody = body;
        mFlags = flags;
        mIxDataModule = ixDataModule;
    }

    /**
     * LowHttpFeature keys running requests by this id, and every callback method names the request
     * by it.
     */
    public int getId() { return mId; }
    public int getMethod() { return mMethod; }
    public String getHost() { return mHost; }
    public String getScript() { return mScript; }
    public String getBody() { return mBody; }
    public int getIxDataModule() { return mIxDataModule; }
    /** The query (GET) or form (POST, PUT) parameters; add to it. */
    public List<Variable> getVariables() { return mVariables; }
    /** The request headers; add to it. */
    public List<Variable> getHeaderVariables() { return mHeaderVariables; }
    public boolean isPacked() { return (mFlags & FLAG_PACKED) != 0; }
    public boolean isBinarySender() { return (mFlags & FLAG_BINARY_SENDER) != 0; }
    public boolean isBinaryReceiver() { return (mFlags & FLAG_BINARY_RECEIVER) != 0; }
    /**
     * A synchronous request runs on the calling thread inside LowHttpFeature.sendRequest.
     */
    public boolean isSynchronous() { return (mFlags & FLAG_SYNCHRONOUS) != 0; }
}
