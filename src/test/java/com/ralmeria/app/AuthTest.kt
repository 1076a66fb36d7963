/*
 * Exercises authentication end to end against BackendStub. A guest session survives a restart and
 * sign-out erases it, and a wrong password shows the backend's refusal text. An expiring session
 * is refreshed, while a refresh with a used token signs the user out and clears storage. Restarts
 * are built as new AppContainers over the same activity, which read what the first one saved.
 */
package com.ralmeria.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.ralmeria.app.data.repository.AuthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun guestSignInIsKeptAndSignOutReturnsToSignIn() {
        signInAsGuest()
        // The cast also asserts that guest sign-in left the state as SignedIn.
        val session = (container.authRepository.state.value as AuthState.SignedIn).session
        assertTrue(session.isAnonymous)
        // A new start of the app reads the saved session and starts signed in.
        val restarted = AppContainer(rule.activity).authRepository.state
        // first skips Loading, so the comparison sees the restored state rather than the startup
        // value.
        assertEquals(AuthState.SignedIn(session), runBlocking { restarted.first { it != AuthState.Loading } })

        click("Library")
        waitForText("Sign out")
        click("Sign out")
        waitForText("Continue as guest")
        // Signing out must also erase the stored session, not only change the screen.
        assertEquals(null, runBlocking { container.sessionStore.read() })
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        waitForText("Continue as guest")
        runBlocking {
            // The account signs in once with the first password and then signs out, so the form
            // shows again before the UI tries a different password.
            container.authRepository.signIn("ana@example.com", "first-password")
            container.authRepository.signOut()
        }
        rule.onNodeWithText("E-mail").performTextInput("ana@example.com")
        rule.onNodeWithText("Password").performTextInput("other-password")
        click("Sign in")
        waitForText("Invalid login credentials")
    }

    @Test
    fun expiredSessionIsRefreshedAndARefusedRefreshSignsOut() = runBlocking {
        // Waits until startup has settled on SignedOut, so the anonymous sign-in below starts from
        // a known state.
        container.authRepository.state.first { it == AuthState.SignedOut }
        val auth = container.authRepository
        auth.signInAnonymously()
        val first = (auth.state.value as AuthState.SignedIn).session
        // The test expects a session 30 seconds from expiry to count as due for refresh when the
        // next container calls ensureFresh.
        container.sessionStore.save(first.copy(expiresAtMillis = System.currentTimeMillis() + 30_000))
        val expiring = AppContainer(rule.activity).authRepository
        expiring.state.first { it is AuthState.SignedIn }
        expiring.ensureFresh()
        val fresh = (expiring.state.value as AuthState.SignedIn).session
        // A refresh must give a new access token for the same user, and the new session must be
        // the one stored.
        assertNotEquals(first.accessToken, fresh.accessToken)
        assertEquals(first.userId, fresh.userId)
        assertEquals(fresh, container.sessionStore.read())

        // The first refresh token was used up, so refreshing with it again is refused.
        container.sessionStore.save(first.copy(expiresAtMillis = 0))
        val refused = AppContainer(rule.activity).authRepository
        refused.state.first { it is AuthState.SignedIn }
        refused.ensureFresh()
        // A refused refresh has to end signed out and remove the stored session rather than keep
        // the old one.
        assertEquals(AuthState.SignedOut, refused.state.value)
        assertEquals(null, container.sessionStore.read())
    }
}
