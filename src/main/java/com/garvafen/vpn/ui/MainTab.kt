/*
 * Declares the bottom-bar tabs, each with a label and an icon resource.
 */
package com.garvafen.vpn.ui

import com.garvafen.vpn.R

enum class MainTab(val label: String, val icon: Int) {
    HOME("首页", R.drawable.ic_tab_home),
    MEMBERSHIP("会员", R.drawable.ic_tab_member),
    PROFILE("我的", R.drawable.ic_tab_profile)
}
