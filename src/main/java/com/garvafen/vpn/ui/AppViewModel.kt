package com.garvafen.vpn.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvafen.vpn.AppLog
import com.garvafen.vpn.data.ClientConfig
import com.garvafen.vpn.model.AccountProfile
import com.garvafen.vpn.model.AccountSession
import com.garvafen.vpn.model.MembershipPlan
import com.garvafen.vpn.model.MembershipSnapshot
import com.garvafen.vpn.model.MembershipStatus
import com.garvafen.vpn.model.NodeEntry
import com.garvafen.vpn.model.NodeValidation
import com.garvafen.vpn.net.AccountApi
import com.garvafen.vpn.net.AccountError
import com.garvafen.vpn.net.AccountResult
import com.garvafen.vpn.net.PasswordChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 界面状态与账号逻辑：登录/注册、恢复登录、节点选择、会员状态、改密与退出。
 * AccountApi 是阻塞实现，所有请求都在 Dispatchers.IO 上执行。
 */
class AppViewModel(private val app: Application) : AndroidViewModel(app) {

    enum class Phase { RESTORING, LOGIN, MAIN }

    private var config by mutableStateOf(ClientConfig.load(app))
    private var restoreStarted = false
    private var membershipPageLoaded = false
    private var expiryTimer: Job? = null

    var phase by mutableStateOf(Phase.RESTORING)
        private set
    var startupNotice by mutableStateOf<String?>(null)
        private set
    val hasRestorableToken: Boolean get() = config.accountToken.isNotEmpty()

    // —— 登录表单 ——
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var isRegisterMode by mutableStateOf(false)
        private set
    val needsConfirm: Boolean get() = isRegisterMode
    val submitText: String get() = if (isRegisterMode) "注册" else "登录"
    val switchText: String get() = if (isRegisterMode) "已有账号？去登录" else "没有账号？去注册"
    var isBusy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    // —— 会话与节点 ——
    var session by mutableStateOf<AccountSession?>(null)
        private set
    val nodes: List<NodeEntry> get() = session?.nodes.orEmpty()
    val hasNodes: Boolean get() = nodes.isNotEmpty()
    var selectedNodeIndex by mutableStateOf(0)
        private set
    val selectedNode: NodeEntry? get() = nodes.getOrNull(selectedNodeIndex)
    var mainNotice by mutableStateOf<String?>(null)
        private set

    // —— 会员 ——
    var membershipStatus by mutableStateOf<MembershipStatus?>(null)
        private set
    val membershipSummaryText: String get() = membershipStatus?.summaryText ?: "会员状态未能确认"
    val membershipBlocksConnect: Boolean get() = membershipStatus?.canConnect == false
    val membershipBlockedNotice: String get() = "会员已过期，无法连接。请联系管理员续费后点「刷新」"
    var membershipChecking by mutableStateOf(false)
        private set
    var membershipExpirySignal by mutableStateOf(0)
        private set
    var membershipPageRefreshing by mutableStateOf(false)
        private set
    var membershipPageError by mutableStateOf<String?>(null)
        private set
    var plans by mutableStateOf<List<MembershipPlan>>(emptyList())
        private set
    var plansLoaded by mutableStateOf(false)
        private set
    var serverVersion by mutableStateOf("")
        private set

    // —— 修改密码 ——
    var passwordDialogVisible by mutableStateOf(false)
        private set
    var pwOld by mutableStateOf("")
    var pwNew by mutableStateOf("")
    var pwConfirm by mutableStateOf("")
    var pwBusy by mutableStateOf(false)
        private set
    var pwError by mutableStateOf<String?>(null)
        private set
    var pwDone by mutableStateOf<PasswordChange?>(null)
        private set

    /** 每个 ViewModel 只恢复一次：有令牌则用它加载会话，否则进入登录页。 */
    fun restoreOnce() {
        if (restoreStarted) return
        restoreStarted = true
        username = config.accountName
        if (config.accountToken.isEmpty()) phase = Phase.LOGIN else restore()
    }

    fun retryRestore() = restore()

    private fun restore() {
        isBusy = true
        startupNotice = null
        viewModelScope.launch {
            val error = openSession()
            isBusy = false
            if (error != null && !sessionExpired(error)) {
                startupNotice = "自动登录失败：${error.message}"
                phase = Phase.LOGIN
            }
        }
    }

    fun switchMode() {
        isRegisterMode = !isRegisterMode
        confirmPassword = ""
        message = null
    }

    fun submit() {
        val name = username.trim()
        val secret = password
        val register = isRegisterMode
        message = AccountApi.validateUsername(name) ?: AccountApi.validatePassword(secret)
            ?: "两次输入的密码不一致".takeIf { register && secret != confirmPassword }
        if (message != null) return
        isBusy = true
        val server = config.apiServer
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                if (register) AccountApi.register(server, name, secret) else AccountApi.login(server, name, secret)
            }
            val error = when (result) {
                is AccountResult.Failure -> result.error
                is AccountResult.Success -> {
                    config = config.copy(accountName = result.value.username.ifEmpty { name }, accountToken = result.value.token)
                    config.save(app)
                    openSession()
                }
            }
            isBusy = false
            if (error != null && !sessionExpired(error)) message = error.message
        }
    }

    /** 用已保存的令牌读取节点并进入主界面；失败返回错误。 */
    private suspend fun openSession(): AccountError? {
        val server = config.apiServer
        val token = config.accountToken
        val result = withContext(Dispatchers.IO) { AccountApi.fetchNodes(server, token) }
        if (result is AccountResult.Failure) return result.error
        val opened = AccountSession(server, token, config.accountName, result.valueOrNull.orEmpty(), null)
        session = opened
        selectedNodeIndex = opened.nodes.indexOfFirst { it.id == config.selectedNodeId }.coerceAtLeast(0)
        startupNotice = null
        message = null
        password = ""
        confirmPassword = ""
        phase = Phase.MAIN
        val error = fetchProfile(opened)
        if (error != null && !AccountApi.isSessionExpired(error)) mainNotice = "会员状态读取失败：${error.message}"
        return null
    }

    fun selectNode(index: Int) {
        val node = nodes.getOrNull(index) ?: return
        selectedNodeIndex = index
        config = config.copy(selectedNodeId = node.id)
        config.save(app)
    }

    fun validateSelectedNode(): String? {
        if (!hasNodes) return AccountSession.NO_NODE_HINT
        val node = selectedNode ?: return null
        return (NodeValidation.check(node) as? NodeValidation.Invalid)?.reason
    }

    /** 连接前向服务端确认会员状态：返回拒绝原因，可连接时为 null。 */
    suspend fun ensureMembershipAllowsConnect(): String? {
        val current = session ?: return "请先登录"
        membershipChecking = true
        val error = fetchProfile(current)
        membershipChecking = false
        return when {
            error != null -> "无法确认会员状态：${error.message}"
            membershipBlocksConnect -> membershipBlockedNotice
            else -> null
        }
    }

    fun loadMembershipPageOnce() {
        if (membershipPageLoaded) return
        membershipPageLoaded = true
        refreshMembershipPage()
    }

    fun refreshMembershipPage() {
        val current = session ?: return
        membershipPageRefreshing = true
        viewModelScope.launch {
            val meError = fetchProfile(current)
            val result = withContext(Dispatchers.IO) { AccountApi.fetchPlans(current.apiServer, current.token) }
            membershipPageRefreshing = false
            result.valueOrNull?.let {
                plans = it
                plansLoaded = true
            }
            val plansError = result.errorOrNull
            if (session == null || (plansError != null && sessionExpired(plansError))) return@launch
            membershipPageError = listOfNotNull(meError?.message, plansError?.message).joinToString("；").ifEmpty { null }
        }
    }

    /** 读取账号状态并更新会员信息；会话失效时回到登录页。 */
    private suspend fun fetchProfile(current: AccountSession): AccountError? {
        return when (val result = withContext(Dispatchers.IO) { AccountApi.fetchMe(current.apiServer, current.token) }) {
            is AccountResult.Success -> {
                applyProfile(result.value)
                null
            }
            is AccountResult.Failure -> result.error.also { sessionExpired(it) }
        }
    }

    private fun applyProfile(profile: AccountProfile) {
        val snapshot = MembershipSnapshot(
            profile.membershipExpiresAtMillis,
            profile.clockOffsetMillis(System.currentTimeMillis()),
        )
        session = session?.copy(membership = snapshot)
        serverVersion = profile.serverVersion
        evaluateMembership()
    }

    /** 按服务端时钟评估会员状态；未到期时在到期时刻再评估一次，到期则递增 [membershipExpirySignal]。 */
    private fun evaluateMembership() {
        expiryTimer?.cancel()
        val snapshot = session?.membership
        val status = snapshot?.let {
            MembershipStatus.evaluate(it.expiresAtMillis, System.currentTimeMillis() + it.serverClockOffsetMillis)
        }
        membershipStatus = status
        val remaining = status?.remainingMillis ?: return
        if (status.isExpired) {
            membershipExpirySignal++
        } else {
            expiryTimer = viewModelScope.launch {
                delay(remaining)
                evaluateMembership()
            }
        }
    }

    fun openPasswordDialog() {
        pwOld = ""
        pwNew = ""
        pwConfirm = ""
        pwError = null
        pwDone = null
        passwordDialogVisible = true
    }

    fun dismissPasswordDialog() {
        passwordDialogVisible = false
    }

    fun submitPasswordChange() {
        val current = session ?: return
        val oldPassword = pwOld
        val newPassword = pwNew
        pwError = AccountApi.validatePasswordChange(oldPassword, newPassword, pwConfirm)
        if (pwError != null) return
        pwBusy = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                AccountApi.changePassword(current.apiServer, current.token, oldPassword, newPassword)
            }
            pwBusy = false
            when (result) {
                is AccountResult.Success -> pwDone = result.value
                is AccountResult.Failure -> if (!sessionExpired(result.error)) pwError = result.error.message
            }
        }
    }

    /** 退出登录：通知服务端吊销令牌，清除本机令牌（保留用户名），回到登录页。 */
    fun logout() {
        val current = session
        if (current != null) {
            viewModelScope.launch(Dispatchers.IO) {
                AccountApi.logout(current.apiServer, current.token).errorOrNull?.let {
                    AppLog.warn("退出登录时通知服务端失败：${it.message}")
                }
            }
        }
        config = config.clearCredential(app)
        dropSession()
        username = config.accountName
        phase = Phase.LOGIN
    }

    /** 401（无 field）或 403：令牌已失效，清除本机令牌并回到登录页。 */
    private fun sessionExpired(error: AccountError): Boolean {
        if (!AccountApi.isSessionExpired(error)) return false
        config = config.clearCredential(app)
        dropSession()
        startupNotice = "登录已失效，请重新登录（${error.message}）"
        phase = Phase.LOGIN
        return true
    }

    private fun dropSession() {
        expiryTimer?.cancel()
        session = null
        membershipStatus = null
        mainNotice = null
        plans = emptyList()
        plansLoaded = false
        membershipPageLoaded = false
        membershipPageError = null
        serverVersion = ""
        passwordDialogVisible = false
        password = ""
        confirmPassword = ""
    }
}
