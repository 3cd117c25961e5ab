package com.garvafen.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * 单屏应用入口。整体在 [RootScreen] 中根据 [AppViewModel.Phase] 在
 * `RESTORING / LOGIN / MAIN` 三段间切换。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge, so each screen must apply its own system-bar insets.
        enableEdgeToEdge()

        setContent {
            RootScreen()
        }
    }
}
