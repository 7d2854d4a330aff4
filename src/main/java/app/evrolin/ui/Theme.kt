/*
 * Defines the app's Material 3 colour schemes, built from the Zinc greys plus reds for errors, and
 * HelloTheme, which picks the dark or light scheme to match the system setting. Primary and
 * secondary roles are greys in both schemes, near-black in light and near-white in dark, so colour
 * appears only in the error roles and the public call-state colours. The dark scheme uses a
 * lighter red for error rather than HangUpRed.
 */
package app.evrolin.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours for call state. [HangUpRed] is also the light scheme's error colour.
 */
val CallGreen = Color(0xFF15803D)
/**
 * This must stay above LightColors because the file's top-level values initialise in textual order
 * and LightColors reads it; Zinc is an object, initialised on first use, so its order does not
 * matter.
 */
val HangUpRed = Color(0xFFB91C1C)

/** Surfaces are near-white and text near-black. */
private val LightColors = lightColorScheme(
    primary = Zinc.Z900,
    onPrimary = Color.White,
    primaryContainer = Zinc.Z200,
    onPrimaryContainer = Zinc.Z900,
    secondary = Zinc.Z700,
    onSecondary = Color.White,
    secondaryContainer = Zinc.Z200,
    onSecondaryContainer = Zinc.Z900,
    tertiary = Zinc.Z600,
    onTertiary = Color.White,
    background = Zinc.Z50,
    onBackground = Zinc.Z900,
    surface = Color.White,
    onSurface = Zinc.Z900,
    surfaceVariant = Zinc.Z100,
    onSurfaceVariant = Zinc.Z600,
    error = HangUpRed,
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = Zinc.Z300,
    outlineVariant = Zinc.Z200,
    surfaceContainer = Zinc.Z100,
    surfaceContainerHigh = Zinc.Z200,
    surfaceContainerLow = Zinc.Z50,
)

/**
 * Surfaces are near-black and text near-white.
 */
private val DarkColors = darkColorScheme(
    primary = Zinc.Z100,
    onPrimary = Zinc.Z950,
    primaryContainer = Zinc.Z700,
    onPrimaryContainer = Zinc.Z50,
    secondary = Zinc.Z300,
    onSecondary = Zinc.Z950,
    secondaryContainer = Zinc.Z700,
    onSecondaryContainer = Zinc.Z100,
    tertiary = Zinc.Z400,
    onTertiary = Zinc.Z950,
    background = Zinc.Z950,
    onBackground = Zinc.Z100,
    surface = Zinc.Z900,
    onSurface = Zinc.Z100,
    surfaceVariant = Zinc.Z800,
    onSurfaceVariant = Zinc.Z400,
    error = Color(0xFFF87171),
    onError = Zinc.Z950,
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFEE2E2),
    outline = Zinc.Z700,
    outlineVariant = Zinc.Z800,
    surfaceContainer = Zinc.Z900,
    surfaceContainerHigh = Zinc.Z800,
    surfaceContainerLow = Zinc.Z950,
)

/** The app theme: the dark or light scheme, following the system setting. */
@Composable
fun HelloTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change to the system setting recomposes
    // the content with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
