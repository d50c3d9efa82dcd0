package ca.ls3.softphone.core

/**
 * Where the sign-in session token is kept. [companyLabel] scopes the token to one company.
 */
interface ChatSessionStore {
    fun saveToken(companyLabel: String, token: String)
    /**
     * The return is non-null, so a missing token must still be some String.
     */
    fun loadToken(companyLabel: String): String
    fun forgetToken(companyLabel: String)
}
