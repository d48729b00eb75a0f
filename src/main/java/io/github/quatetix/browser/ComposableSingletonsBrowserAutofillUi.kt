package io.github.quatetix.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the autofill dialogs' titles, texts and buttons.
internal object `ComposableSingletons$BrowserAutofillUiKt` {
    /**
     * RowScope receivers fit the row-shaped content slot that Material3 buttons take.
     */
    internal val `lambda$-1809297750`: @Composable RowScope.() -> Unit = {
        Text("Fill form")
    }

    internal val `lambda$-1310740948`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1131801051`: @Composable RowScope.() -> Unit = {
        Text("Delete my details")
    }

    internal val `lambda$-358372003`: @Composable RowScope.() -> Unit = {
        Text("Delete details")
    }

    internal val `lambda$-1451007205`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-2084623114`: @Composable () -> Unit = {
        Text("Delete saved form details?")
    }

    internal val `lambda$-483457067`: @Composable () -> Unit = {
        Text("Remove this device\u2019s contact and address profile. Saved passwords, contacts and browsing data stay in place.")
    }
}
