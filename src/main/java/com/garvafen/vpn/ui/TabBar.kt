/*
 * Draws a bottom tab bar with one equal-width item per MainTab entry, in declaration order. The
 * bar keeps no selection state: the caller passes the selected tab, receives taps through
 * onSelect, and must pass the new tab back for the highlight to move.
 */
package com.garvafen.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvafen.vpn.ui.theme.AppColors

@Composable
fun AppTabBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Background comes before the insets padding, so the surface colour also fills the area behind
    // the system navigation bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
    ) {
        Separator()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
        ) {
            // Weight 1f splits the width evenly, so three tabs each take a third.
            MainTab.entries.forEach { tab ->
                val active = tab == selected
                TabItem(
                    tab = tab,
                    active = active,
                    onClick = { onSelect(tab) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun TabItem(
    tab: MainTab,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The icon and the label share this colour, accent when active and muted otherwise.
    val color = if (active) AppColors.accent else AppColors.textMuted
    // Role.Tab with selected state lets accessibility services read each item as a tab; a tap
    // reports the tab even if it is already selected.
    Column(
        modifier = modifier.selectable(
            selected = active,
            role = Role.Tab,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The tab label doubles as the icon's content description.
        Icon(
            painter = painterResource(tab.icon),
            contentDescription = tab.label,
            tint = color,
            modifier = Modifier.size(23.dp)
        )
        Spacer(Modifier.height(3.dp))
        // The active tab is also marked by a medium font weight.
        Text(
            tab.label,
            color = color,
            fontSize = 11.5.sp,
            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal
        )
    }
}
