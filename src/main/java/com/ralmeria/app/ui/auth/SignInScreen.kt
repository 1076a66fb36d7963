/*
 * Collects an e-mail and password, or offers a guest account, then runs the chosen AuthRepository
 * call and shows its error. The screen never navigates itself: a successful call changes the auth
 * state, and AppRoot swaps this screen out. While a call runs, both buttons are disabled, so only
 * one attempt is in flight at a time.
 */
package com.ralmeria.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.ralmeria.app.data.repository.AuthRepository
import kotlinx.coroutines.launch

/** E-mail and password sign-in, or a guest (anonymous) account. */
@Composable
fun SignInScreen(auth: AuthRepository) {
    // Saved across configuration changes, so typed text, the last error and the busy flag survive
    // a rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Clears the old error and sets busy before launching. When the call returns, it stores the
    // new error, or null on success, and clears busy.
    fun attempt(call: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            // A thrown exception's message is shown, or the fallback text when it has none;
            // AuthRepository.start puts the backend's message there.
            error = runCatching { call() }.exceptionOrNull()?.let { it.message ?: "Sign-in failed" }
            busy = false
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("RalmeRia", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        Text("Sign in to keep your library in sync")
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when both fields are filled in. The e-mail is trimmed before sending; the
        // password is sent exactly as typed.
        Button(
            onClick = { attempt { auth.signIn(email.trim(), password) } },
            enabled = !busy && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in") }
        // The guest path needs no input, only that no call is running.
        OutlinedButton(onClick = { attempt { auth.signInAnonymously() } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Continue as guest")
        }
    }
}
