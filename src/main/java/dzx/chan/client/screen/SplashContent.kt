/*
 * Draws a splash screen as a two-panel card. The left panel holds a layered backdrop image above a
 * tagline footer. The right panel holds a pulsing logo, the title, a version line and a loading
 * card that shows the caller's status text above a progress bar. SplashContent starts a timer
 * keyed on minDisplayMillis and calls onMinimumDisplayComplete when it ends, which lets the caller
 * keep the splash up for at least that long. The card size follows compactLayout, which defaults
 * to isDesktop(). LoadingContent draws the status card using colours passed down from
 * SplashContent.
 */
package dzx.chan.client.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.Environment
import dzx.chan.client.enum.PlatformType
import app.chan.client.util.SessionStore
import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.splash_logo_256
import pellania.composeapp.generated.resources.splash_market_backdrop
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashContent(
    statusText: String,
    minDisplayMillis: Long = 500L,
    compactLayout: Boolean = isDesktop(),
    onMinimumDisplayComplete: () -> Unit = {},
) {
    // The effect is keyed on minDisplayMillis. It runs once when the composable enters
    // composition, and restarts its delay from zero if that value changes. If the composable
    // leaves composition before the delay ends, the coroutine is cancelled and the callback never
    // runs. A value of 0 makes the callback fire right after the first composition.
    LaunchedEffect(minDisplayMillis) {
        delay(minDisplayMillis)
        onMinimumDisplayComplete()
    }
    val pulseTransition = rememberInfiniteTransition(label = "splashPulse")
    // The scale moves linearly from 0.96 to 1.04 over 1600 ms, then back again, so one full cycle
    // takes 3200 ms. The Box at the logo uses it, so the 92 dp logo appears between about 88.3 and
    // 95.7 dp wide.
    val pulse by pulseTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "splashLogoPulse",
    )
    // These colours are local values that both panels share. Some of them are also passed into
    // LoadingContent.
    val pageBackgroundLight = Color(0xFFF6F8FB)
    val pageBackgroundDeep = Color(0xFFE8EEF5)
    val warmGlow = Color(0xFFFFFFFF)
    val panelDark = Color(0xFF0A1420)
    val panelDarkSoft = Color(0xFF06101A)
    val brandGreen = Color(0xFFF0F5FA)
    val titleInk = Color(0xFF15202B)
    val bodyMuted = Color(0xFF516173)
    val versionInk = Color(0xFF7B8794)
    val brandAccent = Color(0xFFE37F35)
    val progressTrack = Color(0xFFDCE4EE)
    val panelShape = RoundedCornerShape(10.dp)
    // The alpha stops are 0.18, 0.06 and 0.68 from left to right. The overlay is thinnest in the
    // middle and most opaque at the right edge, where the dark panel meets the right column.
    val splitBrush = Brush.horizontalGradient(
        listOf(
            panelDarkSoft.copy(alpha = 0.18f),
            panelDark.copy(alpha = 0.06f),
            panelDarkSoft.copy(alpha = 0.68f),
        )
    )
    // From top to bottom the alpha goes 0.08, then transparent, then 0.5. This deepens only the
    // lower part of the backdrop, next to the footer.
    val skylineBrush = Brush.verticalGradient(
        listOf(
            panelDark.copy(alpha = 0.08f),
            Color.Transparent,
            panelDarkSoft.copy(alpha = 0.5f),
        )
    )
    // Compact mode takes 57% of the width and 68% of the height left inside the outer 2 dp
    // padding. For example, a 1200×800 dp window leaves 1196×796, which gives a card of about
    // 682×541 dp. Otherwise the card fills that area.
    val splashShellModifier = if (compactLayout) {
        Modifier
            .fillMaxWidth(0.57f)
            .fillMaxHeight(0.68f)
    } else {
        Modifier.fillMaxSize()
    }

    Box(
        modifier = Modifier.fillMaxSize().padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow comes before the clip in the chain, so it is drawn outside the rounded shape.
        // The clip then keeps both panels and the border inside the 10 dp corners.
        Row(
            modifier = splashShellModifier
                .shadow(
                    elevation = 6.dp,
                    shape = panelShape,
                    spotColor = Color(0xFF9AAAC0).copy(alpha = 0.14f),
                )
                .clip(panelShape)
                .border(width = 2.dp, color = Color(0xFF60758C), shape = panelShape),
        ) {
            // The weights 1.08 and 0.92 add up to 2, so the left column takes 54% of the row and
            // the right column 46%. A 682 dp card splits into about 368 dp and 314 dp.
            Column(
                modifier = Modifier
                    .weight(1.08f)
                    .fillMaxHeight()
                    .background(panelDark),
            ) {
                // With weight 1f, this Box takes all the column height left after the fixed 82 dp
                // footer below it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Crop scales the image to cover the whole Box. BottomCenter keeps the bottom
                    // edge in view and trims any overflow from the top and evenly from the sides.
                    // The next three Boxes are drawn over it in order: a flat tint, then
                    // splitBrush, then skylineBrush.
                    Image(
                        painter = painterResource(Res.drawable.splash_market_backdrop),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        alignment = Alignment.BottomCenter,
                        contentScale = ContentScale.Crop,
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(panelDark.copy(alpha = 0.08f)),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(splitBrush),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(skylineBrush),
                    )
                }
                // The padding comes after the background, so the gradient covers the full footer
                // width while the text is inset 28 dp from the start.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(82.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(panelDark, panelDarkSoft),
                            )
                        )
                        .padding(start = 28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "CHAN STRUCTURE ENGINE",
                        color = brandGreen.copy(alpha = 0.86f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "趋势分解 · 中枢识别 · 策略回测",
                        color = Color(0xFFA7B6C7).copy(alpha = 0.82f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // The horizontal padding comes after the background, so the gradient fills the column
            // edge to edge. The 46 dp on each side narrows everything below, the loading card
            // included.
            Column(
                modifier = Modifier
                    .weight(0.92f)
                    .fillMaxHeight()
                    .background(
                        Brush.linearGradient(
                            listOf(warmGlow, pageBackgroundLight, pageBackgroundDeep),
                        )
                    )
                    .padding(horizontal = 46.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // graphicsLayer comes first in the chain, so the scale applies to the size, shadow
                // and clip together. The shadow and the rounded corners pulse along with the logo.
                // Because the scale changes drawing only, the text below does not move.
                Box(
                    modifier = Modifier
                        .graphicsLayer(scaleX = pulse, scaleY = pulse)
                        .size(92.dp)
                        .shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(22.dp),
                            spotColor = Color(0xFF8AA0B8).copy(alpha = 0.22f),
                        )
                        .clip(RoundedCornerShape(22.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fit scales the logo to fit entirely inside the 92 dp box without cropping.
                    Image(
                        painter = painterResource(Res.drawable.splash_logo_256),
                        contentDescription = "缠论智解 Logo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "缠论智解",
                    color = titleInk,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The version comes from Environment.getAppVersion() and is read each time this
                // composable recomposes. It is shown after a "V" prefix.
                Text(
                    text = "V${Environment.getAppVersion()}",
                    color = versionInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(24.dp))
                // This Surface gives the loading card its white background, 4 dp corners and
                // shadow. Its width is the column width minus 92 dp of padding, so a 314 dp column
                // gives a card of about 222 dp.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color.White,
                    shadowElevation = 4.dp,
                ) {
                    LoadingContent(
                        progressColor = brandAccent,
                        trackColor = progressTrack,
                        titleColor = titleInk,
                        statusText = statusText,
                        subtitleColor = bodyMuted,
                    )
                }
            }
        }
    }
}

// Any failure while resolving the platform falls back to the full-size layout.
private fun isDesktop(): Boolean {
    // Only PlatformType.Desktop gives true; any other platform type gives false. The function is
    // evaluated as the default for compactLayout, so it runs on each call that omits that
    // argument.
    return try {
        SessionStore.host.platformType == PlatformType.Desktop
    } catch (_: Throwable) {
        false
    }
}

/**
 * LoadingContent shows a fixed title with the caller's statusText below it, above a progress bar.
 * It takes all of its colours from the caller.
 */
@Composable
private fun LoadingContent(
    progressColor: Color,
    trackColor: Color,
    titleColor: Color,
    statusText: String,
    subtitleColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight 1f, this column is bounded by the row width, so a long statusText wraps
            // there instead of pushing past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "正在准备工作台",
                    color = titleColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = statusText,
                    color = subtitleColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // No progress value is passed, so this overload animates continuously whatever statusText
        // says. The 999 dp corner radius is far more than half of the 5 dp height, which fully
        // rounds both ends.
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = progressColor,
            trackColor = trackColor,
        )
    }
}
