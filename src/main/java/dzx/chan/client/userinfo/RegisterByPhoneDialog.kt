/*
 * Shows a modal phone-registration form whose field values, captcha image, error text and busy
 * flag all come from the single state flow of a Koin-provided RegisterViewModel. Every edit,
 * captcha tap and submit is sent back as a RegisterAction. The form only redraws what the new
 * state holds, so the data path runs one way: input goes to an action, the view model updates its
 * state, and the composable recomposes. A captcha is requested once when the composable first
 * enters composition. The dialog appears only while the caller passes showDialog = true.
 */
package dzx.chan.client.userinfo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import app.chan.client.mobile.maskOutlinedTextField
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.ext.rememberDecodedImageBitmap

/**
 * Closing is left to the caller: Cancel and the back button only invoke onDismiss, so the parent
 * must flip showDialog to false. Nothing here clears the view model's state on close.
 */
@Composable
fun RegisterByPhoneDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit
) {
    // This is resolved outside the showDialog branch. Hiding and reshowing the dialog therefore
    // keeps the same view model, and any text already typed is still there.
    val viewModel: RegisterViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below STARTED, and the last collected value is
    // kept.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The Unit key runs this once per entry into composition, not once per opening of the dialog.
    // It also sits outside the if, so a captcha is fetched even while the dialog is hidden. Later
    // openings reuse that image until the user taps it.
    LaunchedEffect(Unit) {
        viewModel.onAction(RegisterAction.RefreshCaptcha)
    }

    // These are read in composable scope before the Dialog is built, then passed into the Surface
    // below.
    val dialogContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val dialogBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)

    // When this is false, nothing is emitted. The state and the launched effect above still stay
    // active.
    if (showDialog) {
        // Back press dismisses the dialog, but a tap on the scrim does not, so a stray touch
        // cannot discard a half-filled form.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false
            )
        ) {
            // The outer 16dp padding leaves a margin between the card and the dialog window's
            // edges. The 1dp border uses the primary colour at 22% alpha.
            Surface(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = dialogContainerColor,
                tonalElevation = 10.dp,
                shadowElevation = 20.dp,
                border = BorderStroke(1.dp, dialogBorderColor)
            ) {
                // The title, the three text fields, the captcha row, the error line and the
                // buttons stack top to bottom here. Each text field sends UpdateField with a key
                // string naming the field. Nickname and both passwords are cut to 24 characters
                // with take(24), so a pasted 30-character value keeps only its first 24. The
                // captcha text is passed through uncut. The red error outlines appear only once
                // errorMessage is non-blank, so the form opens without error marks.
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 标题信息
                    MobileCompatibleText(
                        text = "用户注册",
                        modifier = Modifier.padding(bottom = 20.dp),
                        style = MaterialTheme.typography.headlineMedium,
                    )

                    // 昵称输入框
                    OutlinedTextField(
                        value = state.nickName,
                        onValueChange = { viewModel.onAction(RegisterAction.UpdateField("nickName", it.take(24))) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .maskOutlinedTextField(),
                        label = { MobileCompatibleText(text = "请输入昵称(会显示为用户名)") },
                        isError = state.errorMessage.isNotBlank() && state.nickName.isBlank(),
                        singleLine = true
                    )
                    // The 16dp spacing separates the nickname field from the password field.
                    Spacer(modifier = Modifier.height(16.dp))

                    // 密码输入框
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = { viewModel.onAction(RegisterAction.UpdateField("password", it.take(24))) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .maskOutlinedTextField(),
                        label = { MobileCompatibleText(text = "请输入密码") },
                        isError = state.errorMessage.isNotBlank() && state.password.length < 6,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    // No spacer follows the confirm field. Instead, the captcha row's own 12dp top
                    // padding sets that gap.
                    Spacer(modifier = Modifier.height(16.dp))

                    // 重复密码输入框
                    OutlinedTextField(
                        value = state.confirmPassword,
                        onValueChange = {
                            viewModel.onAction(RegisterAction.UpdateField("confirmPassword", it.take(24)))
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .maskOutlinedTextField(),
                        label = { MobileCompatibleText(text = "请重复密码") },
                        isError = state.errorMessage.isNotBlank() && state.confirmPassword != state.password,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )

                    // 图形验证码
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 验证码输入框
                        OutlinedTextField(
                            value = state.captcha,
                            onValueChange = { viewModel.onAction(RegisterAction.UpdateField("captcha", it)) },
                            modifier = Modifier
                                .weight(1f)
                                .maskOutlinedTextField(),
                            label = { MobileCompatibleText(text = "验证码") },
                            isError = state.errorMessage.isNotBlank() && state.captcha.isBlank(),
                            singleLine = true
                        )

                        // The input takes weight(1f) and so absorbs all width left over after this
                        // gap and the fixed 90dp captcha box.
                        Spacer(modifier = Modifier.width(12.dp))

                        // In this modifier chain, size comes before padding(top = 3.dp). The
                        // background and border therefore cover a 90×52dp area under a 3dp
                        // unpainted strip. The box is clickable on its own, so a tap still asks
                        // for a new captcha when nothing is drawn inside.
                        Box(
                            modifier = Modifier
                                .size(width = 90.dp, height = 55.dp)
                                .padding(top = 3.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                                    RoundedCornerShape(4.dp)
                                )
                                .clickable {
                                    // A tap here only sends the action. What image comes back, and
                                    // when, depends on how the view model updates captchaImg.
                                    viewModel.onAction(RegisterAction.RefreshCaptcha)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // An empty captchaImg shows a "refresh" text prompt. Any non-empty
                            // value is handed to the decoder instead.
                            when {
                                state.captchaImg.isNotEmpty() -> {
                                    // The decode result is remembered against captchaImg, so it is
                                    // redone only when that value changes, not on each keystroke.
                                    val image = rememberDecodedImageBitmap(state.captchaImg)
                                    // A null result draws nothing, leaving just the tappable,
                                    // bordered box.
                                    if (image != null) {
                                        Image(
                                            painter = BitmapPainter(image),
                                            contentDescription = "图形验证码",
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .clickable {
                                                    viewModel.onAction(RegisterAction.RefreshCaptcha)
                                                }
                                        )
                                    }
                                }

                                else -> {
                                    // This prompt fills the box width and is tappable itself. With
                                    // an empty image value, it is how the user asks for the first
                                    // captcha.
                                    MobileCompatibleText(
                                        text = "刷新验证码",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                viewModel.onAction(RegisterAction.RefreshCaptcha)
                                            },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }

                    // 错误信息
                    AnimatedVisibility(state.errorMessage.isNotBlank()) {
                        // maxLines = 1 cuts long messages to a single line. The text sits under
                        // the captcha row while AnimatedVisibility fades it in and out.
                        MobileCompatibleText(
                            text = state.errorMessage,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 4.dp, top = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }

                    // The 24dp gap sits above the right-aligned Cancel and Register buttons.
                    Spacer(modifier = Modifier.height(24.dp))
                    // 按钮行
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel calls the same callback as back press and sends no action, so the
                        // typed values and the captcha stay in the view model.
                        TextButton(onClick = onDismiss) {
                            MobileCompatibleText(text = "取消")
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        // Submit sends no field values of its own. The view model works from the
                        // state it already holds from each UpdateField. Disabling the button while
                        // isRunning is true blocks repeat submissions during a request.
                        Button(
                            onClick = { viewModel.onAction(RegisterAction.Submit) },
                            modifier = Modifier.height(48.dp),
                            enabled = !state.isRunning,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // The fixed 48dp button height keeps the 20dp spinner and the label
                            // the same size, so the row does not shift when isRunning flips.
                            if (state.isRunning) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                MobileCompatibleText(text = "注册", fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
