package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's message codec type (flutter_embedding): the codec a platform view
 * factory decodes its creation arguments with. The plugin only names the type.
 */
public interface MessageCodec<T> {
}
