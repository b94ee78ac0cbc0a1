/*
 * Listener told of each sign-in state change and, through onSignedOutWithoutRequest, of sign-outs
 * carrying an error.
 */
package auth

interface SignInStateListener {
    fun onSignedOutWithoutRequest(errorCode: AuthErrorCode, errorMessage: String)
    fun onStateChanged(signInState: SignInState)
}
