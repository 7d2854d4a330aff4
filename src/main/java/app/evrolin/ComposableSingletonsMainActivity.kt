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

object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$291285121`: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            // Sign-in until a user is set, then home with any active call shown over it
            if (Hello.api.user == null) {
                SignInScreen()
            } else {
                // Order matters: later Box children draw on top, so HomeScreen must precede
                // CallScreen.
                HomeScreen()
                // Read once into a local so the null check and CallScreen see the same call.
                val p = Phone.call
                if (p != null) {
                    CallScreen(p)
                }
            }
        }
    }

    internal val `lambda$158450653`: @Composable () -> Unit = {
        HelloTheme(`lambda$291285121`)
    }
}
