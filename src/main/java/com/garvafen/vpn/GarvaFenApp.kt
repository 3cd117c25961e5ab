/*
 * Starts the process by setting the log level from saved config, logging a marker, then resetting
 * VpnBus.
 */
package com.garvafen.vpn

import android.app.Application
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.vpn.VpnBus

/**
 * 自定义 Application：初始化日志系统、打印启动标记并重置 [VpnBus]。
 */
class GarvaFenApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before the marker so it can reach the file.
        AppLog.init(this, ClientConfig.load(this).parsedLogLevel)
        AppLog.info("泡泡加速 Android 客户端启动")
        VpnBus.reset()
    }
}
