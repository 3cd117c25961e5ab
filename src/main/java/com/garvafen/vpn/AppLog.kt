/*
 * Sends each message to Logcat and, once init has succeeded, also appends it to an app-private log
 * file, dropping messages below a severity threshold. Until init runs or if file setup fails,
 * messages go to Logcat only. The size cap is enforced only in init: an oversized file is deleted
 * and rebuilt by later appends.
 */
package com.garvafen.vpn

import android.content.Context
import android.util.Log
import com.garvafen.vpn.data.LogLevel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 客户端统一日志：写入内部存储 `files/logs/client.log`，并同步输出到 Logcat。
 * 低于当前级别的日志被过滤；文件超过上限时由 [init] 清空。
 */
object AppLog {

    private const val TAG = "GarvaFen"
    private const val FILE_NAME = "client.log"
    /**
     * 512 KiB, checked only at init, so the file can grow past it during one run.
     */
    private const val MAX_FILE_BYTES = 512L * 1024L

    /**
     * Null until init succeeds; log copies it into a local once, so one call uses one file
     * throughout.
     */
    @Volatile
    private var logFile: File? = null

    @Volatile
    private var threshold: LogLevel = LogLevel.INFO

    /**
     * SimpleDateFormat is not thread-safe, so log formats only inside a lock on this instance.
     */
    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /** 初始化日志文件与级别。 */
    fun init(context: Context, level: LogLevel) {
        // Set before the file work, so filtering applies even when init returns early or fails.
        threshold = level
        val dir = File(context.filesDir, "logs")
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "无法创建日志目录：${dir.absolutePath}")
                return
            }
            val file = File(dir, FILE_NAME)
            // For example, a 600 KiB file is deleted, and the next appendText recreates it empty.
            if (file.exists() && file.length() > MAX_FILE_BYTES) {
                file.delete()
            }
            logFile = file
        } catch (e: Exception) {
            Log.w(TAG, "日志文件初始化失败，仅写 Logcat：${e.message}")
        }
    }

    fun debug(message: String) = log(LogLevel.DEBUG, message, null)
    fun info(message: String) = log(LogLevel.INFO, message, null)
    fun warn(message: String) = log(LogLevel.WARN, message, null)
    fun error(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

    private fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // With the threshold at INFO, a DEBUG message stops here and reaches neither Logcat nor
        // the file.
        if (level.severity < threshold.severity) return
        val line = "${synchronized(timestamp) { timestamp.format(Date()) }} [${level.label.uppercase(Locale.ROOT)}] $message"
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, line, throwable)
            LogLevel.INFO -> Log.i(TAG, line, throwable)
            LogLevel.WARN -> Log.w(TAG, line, throwable)
            LogLevel.ERROR -> Log.e(TAG, line, throwable)
        }
        val file = logFile ?: return
        try {
            file.appendText(line + "\n")
            if (throwable != null) {
                // Only the first line of the trace gets the four-space indent.
                file.appendText("    ${Log.getStackTraceString(throwable)}\n")
            }
        } catch (e: IOException) {
            Log.w(TAG, "写日志文件失败：${e.message}")
        }
    }

    /**
     * Null while no file is in use.
     */
    fun logFilePath(): String? = logFile?.absolutePath
}
