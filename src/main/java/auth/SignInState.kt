/*
 * The two sign-in states SessionManager holds, persists and passes to its change callback.
 */
package auth

enum class SignInState {
    SIGNED_OUT, SIGNED_IN
}
