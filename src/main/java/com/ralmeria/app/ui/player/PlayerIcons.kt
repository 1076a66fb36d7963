/*
 * Small composables for the player controls. Each icon carries a fixed content description that
 * accessibility services announce and tests can find it by. ServerItemText shows only a Server's
 * name.
 */
package com.ralmeria.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeria.app.config.Server

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")

@Composable
fun CloseIcon() = Icon(Icons.Filled.Close, "Close")

@Composable
fun RotateIcon() = Icon(Icons.Filled.ScreenRotation, "Rotate")

@Composable
fun StepperMinusIcon() = Icon(Icons.Filled.Remove, "Decrease")

@Composable
fun StepperPlusIcon() = Icon(Icons.Filled.Add, "Increase")

@Composable
fun ServerItemText(server: Server) = Text(server.name)
