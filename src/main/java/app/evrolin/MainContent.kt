package app.evrolin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.evrolin.phone.Phone
import app.evrolin.ui.CallScreen
import app.evrolin.ui.HelloTheme
import app.evrolin.ui.HomeScreen
import app.evrolin.ui.SignInScreen

/** The activity's content: sign-in or home, with any call over it, inside the app theme. */
object MainContent {
    internal val screens: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            // Sign-in until a user is set, then home with any active call shown over it
            if (Hello.api.user == null) {
                SignInScreen()
            } else {
                // Order matters: later Box children draw on top, so HomeScreen must precede
                // CallScreen.
                HomeScreen()
                // Read once into a local so the null check and CallScreen see the same call.
                val call = Phone.call
                if (call != null) {
                    CallScreen(call)
                }
            }
        }
    }

    internal val themed: @Composable () -> Unit = {
        HelloTheme(screens)
    }
}
