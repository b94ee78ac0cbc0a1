/*
 * Typed key-value persistence for strings, ints and longs; every getter takes a default, which is
 * null unless the caller supplies one.
 */
package auth

interface Storage {
    fun getString(key: String, defaultValue: String? = null): String?
    fun setString(key: String, value: String)

    fun getInt(key: String, defaultValue: Int? = null): Int?
    fun setInt(key: String, value: Int)

    fun getLong(key: String, defaultValue: Long? = null): Long?
    fun setLong(key: String, value: Long)
}
