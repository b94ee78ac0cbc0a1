package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's standard message codec (flutter_embedding): the plugin hands its shared
 * instance to its platform view factory.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    /**
     * This stub's codec has no encodeMessage or decodeMessage, unlike Flutter's, which encodes
     * standard values such as strings, lists and maps.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
