/*
 * Hosts a single Compose screen tree whose top-level screen follows the view model's phase.
 */
package com.garvafen.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvafen.vpn.ui.AppViewModel
import com.garvafen.vpn.ui.LoginScreen
import com.garvafen.vpn.ui.MainScreen
import com.garvafen.vpn.ui.StartupScreen
import com.garvafen.vpn.ui.theme.AppColors

/**
 * 单屏应用入口。整体在 [RootScreen] 中根据 [AppViewModel.Phase] 在
 * `RESTORING / LOGIN / MAIN` 三段间切换。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so each screen below decides its own insets.
        enableEdgeToEdge()

        setContent {
            RootScreen()
        }
    }
}

@Composable
fun RootScreen(viewModel: AppViewModel = viewModel()) {
    // Keyed on Unit, so it launches when RootScreen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.restoreOnce() }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AppColors.windowBackground
    ) {
        when (viewModel.phase) {
            // RESTORING and LOGIN are padded clear of system bars, while MAIN gets no padding and
            // receives the whole view model.
            AppViewModel.Phase.RESTORING -> StartupScreen(modifier = Modifier.safeDrawingPadding())
            AppViewModel.Phase.LOGIN -> LoginScreen(model = viewModel, modifier = Modifier.safeDrawingPadding())
            AppViewModel.Phase.MAIN -> MainScreen(vm = viewModel)
        }
    }
}
