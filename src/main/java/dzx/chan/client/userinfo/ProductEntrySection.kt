/*
 * Renders a two-column section with two ways into the product: a web version, reached by opening
 * or copying a fixed address, and a WeChat mini program, shown as a scannable code. ProductEntry
 * keeps three pieces of remembered state: whether the enlarged-code dialog is visible, the label
 * on the copy button, and whether the last attempt to open the browser threw. Click handlers only
 * write that state. Compose then recomposes, so the dialog, the copy label and the error hint
 * always follow the user's most recent action.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.painterResource

import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.wechat_mini_program_code

import app.chan.client.mobile.MobileCompatibleText

@Composable
fun ProductEntry() {
    val uriHandler = LocalUriHandler.current
    val clipboardManager = LocalClipboardManager.current
    // Tapping the small code image or the view-code button sets this to true. Dismissing the
    // dialog or tapping its close icon sets it to false. While it is true, the dialog at the end
    // of the function is composed.
    var showWechatDialog by remember { mutableStateOf(false) }
    // Label of the copy button. It starts as "copy link", becomes "copied" after a clipboard write
    // succeeds and "retry copy" when the write throws. Nothing resets it, so after a success it
    // keeps saying "copied" for as long as this state is remembered.
    var copyStatus by remember { mutableStateOf("复制链接") }
    // Each open attempt overwrites this flag. A later successful open therefore hides the hint
    // left by an earlier failure.
    var linkOpenFailed by remember { mutableStateOf(false) }

    MobileCompatibleText(
        text = "产品入口",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )

    Spacer(Modifier.height(20.dp))

    // IntrinsicSize.Min bounds the row's height by its taller column, which gives the divider's
    // fillMaxHeight a finite height to stretch to.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Both columns use weight 1f, so they split equally the width left after the divider and
        // the two 24dp gaps.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Language,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                )
                MobileCompatibleText(
                    text = "网页版本",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            MobileCompatibleText(
                text = "浏览器打开，即可使用",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // The address text is itself a button and runs the same open logic as the button
            // below. The address literal appears four times: displayed, opened here, opened by the
            // button and copied. Changing it means editing all four.
            MobileCompatibleText(
                text = "https://webapp.example/",
                modifier = Modifier.clickable(role = Role.Button) {
                    // runCatching catches any exception thrown by openUri. The exception becomes
                    // the failure flag instead of escaping the click handler.
                    runCatching {
                        uriHandler.openUri("https://webapp.example/")
                    }.onSuccess {
                        linkOpenFailed = false
                    }.onFailure {
                        linkOpenFailed = true
                    }
                },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Same open-and-record logic as the clickable address above, so a failure from
                // either place shows the same hint.
                Button(
                    onClick = {
                        runCatching {
                            uriHandler.openUri("https://webapp.example/")
                        }.onSuccess {
                            linkOpenFailed = false
                        }.onFailure {
                            linkOpenFailed = true
                        }
                    },
                    shape = RoundedCornerShape(6.dp),
                ) { Text("打开页面") }
                TextButton(
                    onClick = {
                        runCatching {
                            // A clipboard write that throws changes the label to "retry copy"
                            // instead of crashing. A later successful tap changes it back to
                            // "copied".
                            clipboardManager.setText(AnnotatedString("https://webapp.example/"))
                        }.onSuccess {
                            copyStatus = "已复制"
                        }.onFailure {
                            copyStatus = "重试复制"
                        }
                    },
                ) {
                    MobileCompatibleText(copyStatus)
                }
            }
            // Shown only while the most recent open attempt failed. It points the user to the copy
            // button as the fallback.
            if (linkOpenFailed) {
                MobileCompatibleText(
                    text = "无法打开浏览器，请复制链接后访问",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
        }

        // Uses 18% alpha on the outline color, so the divider stays faint in both light and dark
        // color schemes.
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The tint is a fixed ARGB color, so this icon does not follow the theme, unlike
                // the web-version icon above it.
                Icon(
                    imageVector = Icons.Outlined.QrCode,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color(0xFF07A85A),
                )
                MobileCompatibleText(
                    text = "微信小程序版",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Modifier order matters here. clip comes before background, so the white fill
                // gets rounded corners. clickable comes before padding, so the whole 108dp square
                // responds to taps. The code image is drawn 4dp inside the white border.
                Image(
                    painter = painterResource(Res.drawable.wechat_mini_program_code),
                    contentDescription = "缠论智解小程序码，点击查看大图",
                    modifier = Modifier
                        .size(108.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .clickable(role = Role.Button) { showWechatDialog = true }
                        .padding(4.dp),
                )
                // weight 1f gives the text column all the width left after the fixed 108dp image
                // and the 14dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    MobileCompatibleText("缠论智解", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    MobileCompatibleText(
                        text = "微信扫一扫，打开小程序",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                    // Zero content padding lines the button's label up with the left edge of the
                    // texts above it.
                    TextButton(onClick = { showWechatDialog = true }, contentPadding = PaddingValues(0.dp)) {
                        Text("查看小程序码")
                    }
                }
            }
        }
    }

    // The dialog exists only while the flag is true. An outside tap or the back action calls
    // onDismissRequest, which clears the flag just as the close icon does.
    if (showWechatDialog) {
        Dialog(onDismissRequest = { showWechatDialog = false }) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)),
                tonalElevation = 10.dp,
                shadowElevation = 20.dp,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // weight 1f makes the title take the spare width and pushes the close
                        // button to the right edge.
                        MobileCompatibleText("缠论智解小程序", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        IconButton(onClick = { showWechatDialog = false }) {
                            Icon(Icons.Outlined.Close, contentDescription = "关闭")
                        }
                    }
                    // Same drawable as the thumbnail, shown at 280dp. The white background keeps
                    // the area behind the code white regardless of the surface color.
                    Image(
                        painter = painterResource(Res.drawable.wechat_mini_program_code),
                        contentDescription = "缠论智解微信小程序码",
                        modifier = Modifier.size(280.dp).background(Color.White),
                    )
                    Spacer(Modifier.height(12.dp))
                    MobileCompatibleText("使用微信扫一扫，打开小程序", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
