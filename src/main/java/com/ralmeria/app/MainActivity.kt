/*
 * Hosts the whole Compose UI in one activity and switches it on the auth state held by the
 * container's AuthRepository. A signed-in user gets a bottom bar of top destinations over the
 * navigation host, and a library refresh runs once per user. Signing out clears the stored
 * session, which sends the UI back to the sign-in screen, and then clears the library cache.
 */
package com.ralmeria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralmeria.app.data.repository.AuthState
import com.ralmeria.app.ui.auth.SignInScreen
import com.ralmeria.app.ui.components.LoadingState
import com.ralmeria.app.ui.navigation.AppNavHost
import com.ralmeria.app.ui.navigation.topDests
import com.ralmeria.app.ui.theme.RalmeRiaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RalmeRiaApp.onCreate has already run by now, so the lateinit container is set.
        val container = (application as RalmeRiaApp).container
        setContent {
            RalmeRiaTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { AppRoot(container) }
            }
        }
    }
}

/** Loading while the saved session is read, the sign-in screen when signed out, else the app. */
@Composable
private fun AppRoot(container: AppContainer) {
    // Collected with the lifecycle: updates pause while the activity is stopped, and each new
    // state recomposes the when below.
    val auth by container.authRepository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    when (val state = auth) {
        AuthState.Loading -> LoadingState()
        AuthState.SignedOut -> SignInScreen(container.authRepository)
        is AuthState.SignedIn -> {
            // Keyed on the user id, so the refresh runs again only when a different user signs in.
            // A failed refresh is swallowed.
            LaunchedEffect(state.session.userId) { runCatching { container.libraryRepository.refresh() } }
            SignedInApp(onSignOut = {
                scope.launch {
                    // The scope belongs to AppRoot rather than SignedInApp. This coroutine
                    // therefore survives the switch to the sign-in screen that signOut triggers,
                    // and still reaches clearCache.
                    container.authRepository.signOut()
                    container.libraryRepository.clearCache()
                }
            })
        }
    }
}

@Composable
private fun SignedInApp(onSignOut: () -> Unit) {
    val navController = rememberNavController()
    val entry by navController.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A tab shows as selected only while the current destination's route equals its
                // own route.
                topDests.forEach { dest ->
                    NavigationBarItem(
                        selected = entry?.destination?.route == dest.route,
                        onClick = {
                            navController.navigate(dest.route) {
                                // Switching tabs pops back to the start destination and saves the
                                // popped stack. launchSingleTop avoids a second copy of a tab
                                // already on top, and restoreState brings back the tab's saved
                                // stack, so each tab keeps its own history.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(dest.icon, null) },
                        label = { Text(dest.label) },
                    )
                }
            }
        },
    ) { padding -> AppNavHost(navController, onSignOut, Modifier.padding(padding)) }
}
