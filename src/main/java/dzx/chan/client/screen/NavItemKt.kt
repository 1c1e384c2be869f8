/*
 * Draws the entries of the app's navigation rail and decides which entries exist. navItem shows
 * one screen with a selected state that adapts to the window width class and the dark override,
 * both read from composition locals. navFunctionItem shows an action with either a vector icon or
 * a painter, plus an optional coloured badge. helpNavItem builds on navFunctionItem to open the
 * help video and shows a warning toast if that fails. buildNavAccountVisualState turns the account
 * and membership values into a label, badge and tooltip, and navScreens picks which screens are
 * listed based on platform support.
 */
package dzx.chan.client.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import dzx.chan.client.constant.ColorConstant
import app.chan.client.monitor.MembershipPolicy
import app.chan.client.theme.LocalDarkOverride
import dzx.chan.client.userinfo.ToasterViewModel
import dzx.chan.client.userinfo.VSpacer
import app.chan.client.util.SessionStore
import dzx.chan.client.window.AdaptiveWindowLocals
import dzx.chan.client.window.WidthClass

/**
 * Renders a full-width clickable row holding a centred icon with the title below it. When
 * isSelected is true, the icon switches to screen.selectedIcon, the icon and text use
 * navSelectedColor, and the rounded background gets a translucent tint of the same colour.
 * Otherwise both icon and text use the secondary text colour on a transparent background.
 */
@Composable
fun navItem(
    screen: AppScreen,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The override is read through property delegation, so a change to it recomposes this item.
    val isDarkMode by LocalDarkOverride.current
    val windowProfile = AdaptiveWindowLocals.LocalWindowProfile.current
    // Every width class except Expanded counts as compact, and compact only narrows the horizontal
    // padding.
    val isCompact = windowProfile.widthClass != WidthClass.Expanded
    val selectedColor = ColorConstant.navSelectedColor
    val textColor = if (isSelected) {
        selectedColor
    } else {
        ColorConstant.getSecondaryTextColor()
    }
    val itemHorizontalPadding = if (isCompact) 6.dp else 12.dp

    Row(
        modifier = Modifier
            .fillMaxWidth(if (isCompact) 0.8f else 0.8f)
            .clip(RoundedCornerShape(8.dp))
            .background(
                (
                    if (isSelected) {
                        // The tint is stronger in dark mode, at 0.22 alpha against 0.12 in light
                        // mode.
                        selectedColor.copy(alpha = if (isDarkMode) 0.22f else 0.12f)
                    } else {
                        Color.Transparent
                    }
                )
            )
            .clickable(onClick = onClick)
            .padding(
                horizontal = itemHorizontalPadding,
                vertical = if (isCompact) 12.dp else 12.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        (
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The content description is always the screen title, whatever the selection
                // state.
                Icon(
                    imageVector = if (isSelected) screen.selectedIcon else screen.icon,
                    contentDescription = screen.title,
                    modifier = Modifier
                        .width(24.dp)
                        .height(24.dp),
                    tint = if (isSelected) {
                        selectedColor
                    } else {
                        ColorConstant.getSecondaryTextColor()
                    }
                )
                (
                    VSpacer(2.dp)
                )
                (
                    Text(
                        text = screen.title,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textColor,
                        softWrap = false,
                        maxLines = 1
                    )
                )
            }
        )
    }
}

/**
 * Renders an action entry as a 40×24 dp box with a 22 dp graphic, an optional badge overlay and a
 * small title below. The whole 0.8-width row is clickable and clipped to 8 dp corners. The badge
 * colour defaults to the secondary text colour, and contentDescription defaults to the title.
 */
@Composable
fun navFunctionItem(
    icon: ImageVector? = null,
    iconPainter: Painter? = null,
    title: String,
    contentDescription: String = title,
    badgeText: String? = null,
    badgeColor: Color = ColorConstant.getSecondaryTextColor(),
    badgeAtTopEnd: Boolean = false,
    onClick: () -> Unit
) {
    // Exactly one graphic source is required. With both null, (true)==(true) throws, and with both
    // set, (false)==(false) throws too.
    if ((icon == null) == (iconPainter == null)) {
        throw IllegalArgumentException("NavFunctionItem 必须且只能提供 icon 或 iconPainter 中的一个")
    }
    val textColor = ColorConstant.getSecondaryTextColor()
    val itemModifier = Modifier
        .fillMaxWidth(0.8f)
        .clip(RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)

    // The extra 4 dp of top padding when badgeAtTopEnd is set leaves room for the badge, which is
    // shifted 10 dp upward past the box edge.
    Row(
        modifier = itemModifier.padding(start = 4.dp, end = 4.dp, top = if (badgeAtTopEnd) 10.dp else 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        (
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The box is wider than the 22 dp graphic so a top-end badge can sit beside it
                // instead of covering it fully.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A painter is drawn as-is, while a vector icon is tinted with the secondary
                    // text colour.
                    if (iconPainter != null) {
                        Image(
                            painter = iconPainter,
                            contentDescription = contentDescription,
                            modifier = Modifier
                                .width(22.dp)
                                .height(22.dp)
                        )
                    } else {
                        // requireNotNull cannot fail here, because the check at the top guarantees
                        // that icon is set whenever iconPainter is null.
                        Icon(
                            imageVector = requireNotNull(icon),
                            contentDescription = contentDescription,
                            modifier = Modifier
                                .width(22.dp)
                                .height(22.dp),
                            tint = textColor
                        )
                    }
                    // Null, empty or whitespace-only badge text hides the badge entirely.
                    if (!badgeText.isNullOrBlank()) {
                        Text(
                            text = badgeText,
                            modifier = Modifier
                                .align(if (badgeAtTopEnd) Alignment.TopEnd else Alignment.TopCenter)
                                .offset(x = if (badgeAtTopEnd) 2.dp else 0.dp, y = if (badgeAtTopEnd) (-10).dp else 0.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(badgeColor)
                                .padding(horizontal = 3.dp, vertical = 0.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                (
                    VSpacer(2.dp)
                )
                (
                    Text(
                        text = title,
                        style = MaterialTheme.typography.bodySmall,
                        color = textColor
                    )
                )
            }
        )
    }
}

/**
 * A fixed help entry that uses navFunctionItem without a badge.
 */
@Composable
fun helpNavItem() {
    // The handler is captured during composition because the click lambda runs later, outside
    // composition, where locals cannot be read.
    val uriHandler = LocalUriHandler.current
    navFunctionItem(
        icon = Icons.AutoMirrored.Outlined.Help,
        title = "帮助",
        contentDescription = "观看操作指南视频",
        onClick = {
            openHelpVideo(uriHandler)
        }
    )
}

/**
 * Any exception from openUri is caught and turned into a warning toast, so a failed launch never
 * escapes the click handler.
 */
private fun openHelpVideo(uriHandler: UriHandler) {
    runCatching {
        uriHandler.openUri("https://www.video.example/video/help/")
    }.onFailure {
        ToasterViewModel.showWarning("打开帮助视频失败，请稍后重试")
    }
}

/**
 * Branch order decides the result, and the first match wins. For example, a VIP whose status is
 * not ACTIVE gets the expired badge rather than VIP. A FREE account with an inactive status skips
 * the expired branch and ends in the free badge. Only the title, badge text, colour and tooltip
 * vary between branches.
 */
@Composable
internal fun buildNavAccountVisualState(
    currentAccount: String,
    memberLevel: MemberLevel,
    memberStatus: MemberStatus
): NavAccountVisualState {
    return when {
        // The account is matched exactly against "anonymous", which yields a login prompt instead
        // of a membership badge.
        currentAccount == "anonymous" -> {
            NavAccountVisualState(
                title = "登录",
                badgeText = "游客",
                badgeColor = Color(0xFF8A8F98),
                tooltip = "登录账号"
            )
        }

        // The expired state applies only to paid levels, since FREE is excluded whatever its
        // status.
        memberStatus != MemberStatus.ACTIVE && memberLevel != MemberLevel.FREE -> {
            NavAccountVisualState(
                title = "我的",
                badgeText = "过期",
                badgeColor = Color(0xFFC2410C),
                tooltip = "会员已过期，点击查看账户与权益"
            )
        }

        memberLevel == MemberLevel.SVIP -> {
            NavAccountVisualState(
                title = "我的",
                badgeText = "SVIP",
                badgeColor = Color(0xFFD97706),
                tooltip = "当前账号：SVIP，点击查看账户与权益"
            )
        }

        // VIP reuses the colour of selected navigation items for its badge.
        memberLevel == MemberLevel.VIP -> {
            NavAccountVisualState(
                title = "我的",
                badgeText = "VIP",
                badgeColor = ColorConstant.navSelectedColor,
                tooltip = "当前账号：VIP，点击查看账户与权益"
            )
        }

        else -> {
            NavAccountVisualState(
                title = "我的",
                badgeText = "免费",
                badgeColor = Color(0xFF64748B),
                tooltip = "当前账号：免费用户，点击查看账户与权益"
            )
        }
    }
}

/**
 * Returns the navigation screens in display order, and the result is rebuilt on each call from the
 * current session host.
 */
fun navScreens(): List<AppScreen> {
    // The monitor screen is only offered on supported platforms
    val monitorScreen = if (MembershipPolicy.isSupportedPlatform(SessionStore.host.platformType)) {
        AppScreen.Monitor
    } else {
        null
    }
    // listOfNotNull drops the null monitor entry, so an unsupported platform gets just Favorite
    // and Backtest, while a supported one puts Monitor between them.
    return listOfNotNull(AppScreen.Favorite, monitorScreen, AppScreen.Backtest)
}
