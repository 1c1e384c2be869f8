/*
 * Shows a modal dialog that loads a community QR code through the supplied suspend loader, checks
 * that the returned Base64 text decodes to an image, and then shows a spinner, the image or a
 * tap-to-retry error panel. Four remembered state holders link the parts. retryCounter is the
 * LaunchedEffect key, so each tap on the error panel raises it and starts a fresh load. The effect
 * writes isLoading, qrCodeUrl and errorText, and the layout reads them back. The small getters,
 * setters and update functions at the end are thin wrappers over those state holders.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dzx.chan.client.api.data.CommunityQrCodeResponse
import dzx.chan.client.ext.decodeBase64Image
import dzx.chan.client.ext.rememberDecodedImageBitmap
import app.chan.client.AppDispatchers
import app.chan.client.mobile.MobileCompatibleText

import kotlinx.coroutines.withContext

@Composable
fun CommunityQrCodeDialog(onDismiss:()->Unit,loadQrCode:suspend()->Result<CommunityQrCodeResponse>){
    // Its value is the LaunchedEffect key, so going from 0 to 1 on the first retry cancels any
    // load still running and starts a new one.
    val retryCounter=remember{ mutableIntStateOf(0) }
    // Starts as true so the spinner shows before the effect first runs; otherwise a null bitmap
    // with loading false would briefly show the error panel.
    val isLoading=remember{ mutableStateOf(true) }
    // Holds the Base64 text of the last image that passed the decode check, or an empty string
    // when there is none, and feeds rememberDecodedImageBitmap below.
    val qrCodeUrl=remember{ mutableStateOf("") }
    // Stays null while loading or after a success; only the failure paths set a message.
    val errorText=remember{ mutableStateOf<String?>(null) }
    LaunchedEffect(retryCounter.intValue){
        // Every run resets both values first, so a retry shows the spinner again and drops the
        // previous error text.
        updateLoading(isLoading,true)
        updateErrorMessage(errorText,null)
        val result=loadQrCode()
        val value=result.getOrNull()
        // All three checks must pass: a successful Result, a non-null qrCodeBase64 and non-blank
        // text. A success carrying "   " goes to the else branch, and because exceptionOrNull() is
        // null there, the fixed fallback message is shown.
        if(result.isSuccess&&value?.qrCodeBase64!=null&&value.qrCodeBase64.isNotBlank()){
            // Decode off the main thread to check that the image is readable
            val decoded=withContext(AppDispatchers.defaultDispatcher){
                decodeBase64Image(value.qrCodeBase64)
            }
            // A null from decodeBase64Image means the text could not be read as an image; any
            // non-null result is only used as this check and then discarded.
            if(decoded!=null){
                updateQrCode(qrCodeUrl,value.qrCodeBase64)
            }else{
                // Clearing the stored text makes the image slot fall through to the error panel.
                updateQrCode(qrCodeUrl,"")
                updateErrorMessage(errorText,"后台返回的二维码图片无法识别")
            }
        }else{
            updateQrCode(qrCodeUrl,"")
            // A failed Result shows its exception's message. A failure without a message, or a
            // success without usable data, shows the fixed fallback text instead.
            updateErrorMessage(errorText,result.exceptionOrNull()?.message?:"后台未返回有效二维码")
        }
        // If a new key cancels this run before it gets here, the next run sets loading to true
        // anyway, so the flag cannot get stuck in the wrong state.
        updateLoading(isLoading,false)
    }

    // Depends only on the stored text. The image slot below treats a null result as a failure even
    // after loading has finished.
    val qrBitmap=rememberDecodedImageBitmap(getQrCode(qrCodeUrl))

    // Back press, outside taps and both close buttons all call the same onDismiss.
    // usePlatformDefaultWidth=false lets the Surface's own 360–520 dp width bounds apply instead
    // of the platform's default dialog width.
    Dialog(
        onDismissRequest=onDismiss,
        properties=DialogProperties(
            dismissOnBackPress=true,
            dismissOnClickOutside=true,
            usePlatformDefaultWidth=false
        )
    ){
        Surface(
            modifier=Modifier.widthIn(min=360.dp,max=520.dp),
            shape=RoundedCornerShape(12.dp),
            color=MaterialTheme.colorScheme.surface,
            tonalElevation=8.dp,
            shadowElevation=18.dp,
            border=BorderStroke(1.dp,MaterialTheme.colorScheme.outline.copy(alpha=0.18f))
        ){
            Column(
                modifier=Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement=Arrangement.spacedBy(16.dp)
            ){
                Row(
                    modifier=Modifier.fillMaxWidth(),
                    horizontalArrangement=Arrangement.SpaceBetween,
                    verticalAlignment=Alignment.CenterVertically
                ){
                    Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
                        MobileCompatibleText(
                            text="微信群交流",
                            color=MaterialTheme.colorScheme.onSurface,
                            fontWeight=FontWeight.Bold,
                            style=MaterialTheme.typography.titleLarge
                        )
                        MobileCompatibleText(
                            text="微信扫码后长按二维码，选择“识别图中二维码”加入官方交流群",
                            color=MaterialTheme.colorScheme.onSurfaceVariant,
                            style=MaterialTheme.typography.bodyMedium
                        )
                    }
                    IconButton(onClick=onDismiss){
                        MobileCompatibleText(
                            text="关闭",
                            color=MaterialTheme.colorScheme.onSurfaceVariant,
                            style=MaterialTheme.typography.labelLarge
                        )
                    }
                }
                // Keeps the slot between 320 and 520 dp tall in all three of its states.
                Box(
                    modifier=Modifier
                        .fillMaxWidth()
                        .heightIn(min=320.dp,max=520.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                        .border(1.dp,MaterialTheme.colorScheme.outline.copy(alpha=0.16f),RoundedCornerShape(10.dp))
                        .padding(28.dp),
                    contentAlignment=Alignment.Center
                ){
                    // Order matters here: loading comes before any bitmap, so a retry replaces the
                    // content with the spinner. After loading, a non-null bitmap is drawn.
                    // Anything else shows the error panel, which also covers text that was stored
                    // but that rememberDecodedImageBitmap could not turn into a bitmap.
                    if(getLoading(isLoading)){
                        CircularProgressIndicator(modifier=Modifier.padding(32.dp))
                    }else if(qrBitmap!=null){
                        // fillMaxWidth together with aspectRatio(1f) keeps the code square inside
                        // the padded box.
                        Image(
                            bitmap=qrBitmap,
                            contentDescription="企业微信群二维码",
                            modifier=Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f),
                            contentScale=ContentScale.Fit
                        )
                    }else{
                        Column(
                            modifier=Modifier
                                .fillMaxWidth()
                                .clickable{ incrementCounter(retryCounter) }
                                .padding(24.dp),
                            horizontalAlignment=Alignment.CenterHorizontally,
                            verticalArrangement=Arrangement.spacedBy(10.dp)
                        ){
                            Icon(
                                imageVector=Icons.Outlined.Refresh,
                                contentDescription=null,
                                tint=MaterialTheme.colorScheme.primary
                            )
                            MobileCompatibleText(
                                text="二维码加载失败",
                                color=MaterialTheme.colorScheme.onSurface,
                                fontWeight=FontWeight.SemiBold,
                                style=MaterialTheme.typography.titleMedium
                            )
                            MobileCompatibleText(
                                text=getErrorMessage(errorText)?:"",
                                color=MaterialTheme.colorScheme.onSurfaceVariant,
                                style=MaterialTheme.typography.bodySmall
                            )
                            MobileCompatibleText(
                                text="点击重新加载",
                                color=MaterialTheme.colorScheme.primary,
                                style=MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
                Row(
                    modifier=Modifier.fillMaxWidth(),
                    horizontalArrangement=Arrangement.End,
                    verticalAlignment=Alignment.CenterVertically
                ){
                    // Does the same as the header close button.
                    TextButton(onClick=onDismiss){
                        MobileCompatibleText(
                            text="关闭",
                            color=MaterialTheme.colorScheme.primary,
                            style=MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}

private fun getCounter(state:MutableIntState):Int=state.intValue

private fun setCounter(state:MutableIntState,value:Int){
    state.intValue=value
}

/**
 * Reads and then writes the int state, so each call raises the counter by exactly 1. Any change in
 * value is enough to restart the effect.
 */
private fun incrementCounter(state:MutableIntState){
    setCounter(state,getCounter(state)+1)
}

private fun getLoading(state:MutableState<Boolean>):Boolean=state.value

private fun setLoading(state:MutableState<Boolean>,value:Boolean){
    state.value=value
}

/**
 * Public entry point that the effect uses to set the loading flag; it forwards the value unchanged
 * to setLoading.
 */
fun updateLoading(state:MutableState<Boolean>,value:Boolean){
    setLoading(state,value)
}

private fun getQrCode(state:MutableState<String>):String=state.value

private fun setQrCode(state:MutableState<String>,value:String){
    state.value=value
}

/**
 * Forwards unchanged to setQrCode. An empty string here means no image is available.
 */
fun updateQrCode(state:MutableState<String>,value:String){
    setQrCode(state,value)
}

private fun getErrorMessage(state:MutableState<String?>):String?=state.value

private fun setErrorMessage(state:MutableState<String?>,value:String?){
    state.value=value
}

/**
 * Forwards unchanged to setErrorMessage. Passing null clears the message, and the panel then shows
 * an empty line.
 */
fun updateErrorMessage(state:MutableState<String?>,value:String?){
    setErrorMessage(state,value)
}
