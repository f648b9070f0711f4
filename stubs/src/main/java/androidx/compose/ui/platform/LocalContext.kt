// Stand-in for Android Compose's androidx.compose.ui.platform.LocalContext, which Compose desktop lacks.
// The host (the example, the tests) provides the Context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
