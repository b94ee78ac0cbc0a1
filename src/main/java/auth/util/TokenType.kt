package auth.util

/**
 * Writes a token type as the Authorization scheme: "bearer" becomes "Bearer".
 */
internal fun String.formatTokenType(): String = lowercase().replaceFirstChar { it.uppercaseChar() }
