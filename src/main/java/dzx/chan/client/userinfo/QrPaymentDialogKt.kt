/*
 * Shows a modal dialog for a created membership order: the payment-method label, the cash amount
 * and plan name, the decoded QR image, a payment status line, an optional QR expiry line and a
 * cancel button. QrPaymentDialog builds the colour palette and derived flags once, then passes
 * them down to the private helpers ConversionDetails, QrCodeImage, PaymentDetailRow and
 * QrPaymentText. The purchase and downgrade previews drive the benefit-conversion card. It is
 * shown only while the previewed plan still matches the order. Every close path goes through
 * onDismiss, and all of the dialog's own controls turn inert while isCancelling is true.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dzx.chan.client.api.data.MemberDowngradePreview
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.MemberPurchaseResponse
import dzx.chan.client.ext.rememberDecodedImageBitmap
import dzx.chan.client.ext.format.formatNumber as formatPrice
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.LocalDarkOverride

/**
 * Stateless apart from the remembered bitmap and scroll state. The caller owns statusMessage and
 * isCancelling, and must react to onDismiss itself, because the dialog never hides on its own.
 */
@Composable
fun QrPaymentDialog(
    response: MemberPurchaseResponse,
    planName: String?,
    preview: MemberPurchasePreview?,
    downgradePreview: MemberDowngradePreview?,
    statusMessage: String,
    isCancelling: Boolean,
    onDismiss: () -> Unit,
) {
    // Every colour below is picked from this one flag, so switching the override recolours the
    // whole dialog on the next recomposition.
    val isDark = LocalDarkOverride.current.value
    val dialogSurface = if (isDark) Color(0xFF292E35) else Color(0xFFF8FAFC)
    val titleColor = if (isDark) Color(0xFFEEF5FA) else Color(0xFF1C2733)
    val mutedColor = if (isDark) Color(0xFFB1C2CC) else Color(0xFF8C9CA9)
    val qrAccent = if (isDark) Color(0xFFA9DDFF) else Color(0xFF075785)
    val dialogBorder = if (isDark) Color(0xFF52606B) else Color(0xFFD5DFEA)
    val detailBg = if (isDark) Color(0xFF213C4B) else Color(0xFFEDF5FB)
    val detailBorder = if (isDark) Color(0xFF436A80) else Color(0xFFD8E7F2)
    // The QR code only belongs to the previewed plan while the created order still matches it
    var subjectMatches = preview == null || (
        preview.afterLevel == response.afterLevel &&
            preview.purchasedMonths == response.purchasedMonths &&
            preview.purchasedDays == response.purchasedDays
    )
    // A null result is not an error here. QrCodeImage turns it into the load-failure text when the
    // order still matches the previewed plan.
    val currentQrBitmap = rememberDecodedImageBitmap(response.qrCodeBase64)
    // Only ALIPAY gets the Alipay label. Every other pay type falls to the WeChat label, and that
    // label is reused in the title, the QR description and the default status text.
    val payTypeLabel = if (response.payType == MemberPayType.ALIPAY) {
        "支付宝"
    } else {
        "微信"
    }
    // This is also true whenever downgradePreview is non-null, whatever the levels are, so the
    // downgrade flow gets the same heading and divider. For a purchase it requires before VIP and
    // after SVIP; for example, VIP to VIP stays false.
    val isVipToSvipUpgrade = downgradePreview != null || (preview != null && preview.beforeLevel == MemberLevel.VIP && preview.afterLevel == MemberLevel.SVIP)

    // Clicks outside never dismiss. Back press dismisses only while not cancelling. The platform
    // default width is off so that the Surface width limits below decide the size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !isCancelling,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Capped at 464dp wide. On narrower windows it fills the width minus 12dp on each side.
        Surface(
            modifier = Modifier
                .widthIn(max = 464.dp)
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            shape = RoundedCornerShape(15.dp),
            color = dialogSurface,
            contentColor = titleColor,
            shadowElevation = 20.dp,
            border = BorderStroke(1.dp, dialogBorder),
        ) {
            // The height is capped at 780dp and the content scrolls beyond that. The scroll comes
            // before the padding, so the 26dp padding scrolls with the content.
            Column(
                modifier = Modifier
                    .heightIn(max = 780.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) takes the free width, keeping the close button pinned to the
                    // right edge even with long titles.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        QrPaymentText("扫码支付", 10, mutedColor, bold = true)
                        QrPaymentText("${payTypeLabel}扫码支付", 20, titleColor, bold = true)
                    }
                    // Disabled while cancelling, matching the back-press rule and the bottom
                    // button. While a cancel is in flight, none of the dialog's own controls call
                    // onDismiss.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(30.dp),
                        enabled = !isCancelling,
                    ) {
                        QrPaymentIcon(Icons.Outlined.Close, "取消支付", mutedColor, 20.dp)
                    }
                }

                Spacer(Modifier.height(18.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QrPaymentText("支付金额", 12, mutedColor, bold = true)
                    QrPaymentText(
                        "¥${formatPrice(response.cashAmount)}",
                        24,
                        qrAccent,
                        bold = true,
                    )
                    // A null, empty or whitespace-only plan name leaves the amount with no
                    // trailing label.
                    planName?.takeIf { it.isNotBlank() }?.let {
                        QrPaymentText(it, 11, mutedColor)
                    }
                }

                Spacer(Modifier.height(14.dp))
                // A fixed 220dp square with a white background in both themes, unlike the themed
                // dialog surface around it.
                Surface(
                    modifier = Modifier.size(220.dp),
                    shape = RoundedCornerShape(11.dp),
                    color = Color.White,
                    shadowElevation = 3.dp,
                ) {
                    QrCodeImage(subjectMatches, currentQrBitmap, payTypeLabel)
                }

                Spacer(Modifier.height(22.dp))
                // Hidden when there is no preview of either kind, or when subjectMatches is false.
                // In the second case the previewed conversion figures would describe a different
                // plan from the order being paid.
                if (subjectMatches && (preview != null || downgradePreview != null)) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(9.dp),
                        color = detailBg,
                        border = BorderStroke(1.dp, detailBorder),
                    ) {
                        ConversionDetails(
                            isVipToSvipUpgrade = isVipToSvipUpgrade,
                            downgradePreview = downgradePreview,
                            mutedColor = mutedColor,
                            valueColor = titleColor,
                            purchasePreview = preview,
                            dividerColor = detailBorder,
                            accentColor = qrAccent,
                        )
                    }
                    Spacer(Modifier.height(17.dp))
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(
                                if (isDark) Color(0xFF74C5DB) else Color(0xFF3B92AE),
                                CircleShape,
                            ),
                    )
                    // A blank statusMessage falls back to a waiting text built from the pay type.
                    // For example, an empty message with ALIPAY reads "等待支付宝支付确认".
                    QrPaymentText(
                        statusMessage.ifBlank { "等待${payTypeLabel}支付确认" },
                        13,
                        if (isDark) Color(0xFFD1DDE5) else Color(0xFF526B7E),
                        bold = true,
                        modifier = Modifier.weight(1f),
                    )
                }

                // Shown only for a non-blank expiry value, which is printed exactly as received
                // without parsing.
                response.paymentExpireAt?.takeIf { it.isNotBlank() }?.let { expireAt ->
                    Spacer(Modifier.height(5.dp))
                    QrPaymentText("二维码有效期至 $expireAt", 11, mutedColor)
                }

                Spacer(Modifier.height(18.dp))
                // A second route to onDismiss with the same enabled rule as the close icon, so
                // both controls behave identically.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .height(37.dp)
                        .widthIn(min = 126.dp),
                    enabled = !isCancelling,
                    shape = RoundedCornerShape(7.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (isDark) Color(0xFFD2E2ED) else Color(0xFF456174),
                    ),
                    border = BorderStroke(1.dp, dialogBorder),
                    contentPadding = PaddingValues(horizontal = 18.dp),
                ) {
                    // While cancelling, a small spinner precedes the label and the label switches
                    // to the in-progress wording.
                    if (isCancelling) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = qrAccent,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    QrPaymentText(
                        if (isCancelling) "正在确认并取消" else "取消支付",
                        12,
                        Color.Unspecified,
                        bold = true,
                    )
                }
            }
        }
    }
}

/**
 * Renders the benefit-conversion card. The downgrade figures win over the purchase figures. After
 * those come a projected expiry row and a disclaimer, which are always shown.
 */
@Composable
private fun ConversionDetails(
    isVipToSvipUpgrade: Boolean,
    downgradePreview: MemberDowngradePreview?,
    mutedColor: Color,
    valueColor: Color,
    purchasePreview: MemberPurchasePreview?,
    dividerColor: Color,
    accentColor: Color,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The accent bar and heading appear for VIP-to-SVIP upgrades and for every downgrade,
        // because the caller's flag covers both.
        if (isVipToSvipUpgrade) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(14.dp)
                        .background(accentColor, RoundedCornerShape(2.dp)),
                )
                QrPaymentText("会员权益折算", 13, accentColor, bold = true)
            }
        }
        // let returns the Unit from PaymentDetailRow, which is non-null, so the elvis branch runs
        // only when downgradePreview is null. The purchase rows then also require the upgrade
        // flag.
        downgradePreview?.let { preview ->
            PaymentDetailRow(
                "SVIP 剩余权益",
                formatDuration(preview.remainingSeconds),
                mutedColor,
                valueColor,
            )
            PaymentDetailRow(
                "折算为 VIP 时长",
                formatDuration(preview.convertedSeconds),
                mutedColor,
                valueColor,
            )
        } ?: purchasePreview?.takeIf { isVipToSvipUpgrade }?.let { preview ->
            PaymentDetailRow(
                "VIP 剩余权益",
                formatDuration(preview.remainingSeconds),
                mutedColor,
                valueColor,
            )
            // The purchase side shows the converted amount as the server's whole-day count, while
            // the remaining benefit is formatted from seconds.
            PaymentDetailRow(
                "折算为 SVIP 时长",
                "${preview.convertedDays} 天",
                mutedColor,
                valueColor,
            )
        }
        if (isVipToSvipUpgrade) {
            HorizontalDivider(color = dividerColor)
        }
        // A downgrade always labels the level as VIP. Otherwise the enum name of afterLevel is
        // used. With neither preview the label becomes empty, leaving a double space in the row
        // title.
        val afterLevel = downgradePreview?.let { "VIP" }
            ?: purchasePreview?.afterLevel?.name.orEmpty()
        // The downgrade expiry is taken when non-null. Otherwise the purchase estimate is used,
        // and an absent value becomes an empty string.
        val newExpireAt = downgradePreview?.estimatedVipExpireAt
            ?: purchasePreview?.estimatedExpireAt.orEmpty()
        // take(10) keeps at most the first ten characters. Shorter or empty strings pass through
        // unchanged.
        PaymentDetailRow(
            "支付后 $afterLevel 到期时间",
            newExpireAt.take(10),
            mutedColor,
            accentColor,
        )
        // The downgrade wording adds that the change happens immediately after payment. Both texts
        // defer the final expiry to server settlement.
        QrPaymentText(
            if (downgradePreview != null) {
                "支付成功后立即降级，全市场提醒将停用。最终到期时间以服务端结算为准。"
            } else {
                "预计到期时间，最终权益以支付成功后的服务端结算为准。"
            },
            10,
            mutedColor,
        )
    }
}

/**
 * Label and value share the width left after the 12dp gap in a 1 : 1.4 ratio, so the end-aligned
 * value gets about 58% of it and wraps within that share.
 */
@Composable
private fun PaymentDetailRow(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QrPaymentText(label, 12, labelColor, modifier = Modifier.weight(1f))
        MobileCompatibleText(
            text = value,
            modifier = Modifier.weight(1.4f),
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Takes the size as a plain Int and derives the line height as 1.4 times it. For example, 20 gives
 * 20sp text on a 28sp line. bold maps to SemiBold, not Bold.
 */
@Composable
private fun QrPaymentText(
    text: String,
    fontSize: Int,
    color: Color,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
) {
    MobileCompatibleText(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = (fontSize * 1.4f).sp,
    )
}

/**
 * Applies one size to the icon's box, so callers control the icon size independently of the button
 * that holds it.
 */
@Composable
private fun QrPaymentIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    tint: Color,
    size: androidx.compose.ui.unit.Dp,
) {
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = Modifier.size(size),
        tint = tint,
    )
}

/**
 * A mismatch takes priority: the plan-changed message replaces even a successfully decoded bitmap.
 * Only when the subject matches does a null bitmap show the failure text. Both messages use the
 * Material theme's error colour instead of the dialog palette.
 */
@Composable
private fun QrCodeImage(
    subjectMatches: Boolean,
    currentQrBitmap: ImageBitmap?,
    payTypeLabel: String,
) {
    // The 10dp padding inside the 220dp surface leaves a 200dp square, which the image fills with
    // Fit scaling.
    Box(
        modifier = Modifier.padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (!subjectMatches) {
            QrPaymentText(
                text = "套餐已变化，请取消支付并重新选择",
                fontSize = 13,
                color = MaterialTheme.colorScheme.error,
            )
        } else if (currentQrBitmap != null) {
            Image(
                bitmap = currentQrBitmap,
                contentDescription = "${payTypeLabel}支付二维码",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            QrPaymentText(
                text = "二维码加载失败",
                fontSize = 13,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// Whole days and hours, or hours and minutes when under a day.
private fun formatDuration(seconds: Long): String {
    // Long division truncates toward zero. For example, 90061 seconds gives 1 day and 1 hour, so
    // "1天1小时", and the minutes are dropped.
    val days = seconds / 86_400
    // The hours come from what remains after whole days, so they always fall between 0 and 23 for
    // non-negative input.
    val hours = seconds % 86_400 / 3_600
    // Leftover seconds are discarded, so 59 gives "0小时0分钟" and 3725 gives "1小时2分钟". A negative
    // input never passes days > 0, and its minutes come out negative; for example, -60 gives
    // "0小时-1分钟".
    return if (days > 0) "${days}天${hours}小时" else "${hours}小时${seconds % 3_600 / 60}分钟"
}
