/*
 * Checks CommunityQrCodeDialog across four answers from its loader: a blank code, bytes that
 * decode from Base64 but are no image, a failure, and a real PNG. Each load takes the next answer
 * from a queue, so each retry click moves the dialog on to the next case, and the test ends by
 * closing the dialog and counting one dismissal.
 */
package dzx.chan.client.userinfo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import dzx.chan.client.api.data.CommunityQrCodeResponse
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CommunityQrCodeDialogTest {
    /**
     * An 8×8 RGB image written as PNG and Base64-encoded: the one answer that decodes to an image.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        .toByteArray().let { Base64.getEncoder().encodeToString(it) }

    /** Blank, undecodable and failed answers each show their message with a retry; a readable image shows the QR. */
    @Test
    fun onlyADecodableQrCodeIsShownAndEveryOtherAnswerOffersARetry() = runComposeUiTest {
        // removeFirst throws on an empty queue, so more than four loads would fail the test.
        val answers = ArrayDeque(listOf(
            Result.success(CommunityQrCodeResponse(qrCodeBase64 = " ")),
            Result.success(CommunityQrCodeResponse(qrCodeBase64 = Base64.getEncoder().encodeToString("not an image".toByteArray()))),
            Result.failure(IllegalStateException("网络不可用")),
            Result.success(CommunityQrCodeResponse(qrCodeBase64 = png)),
        ))
        var dismissed = 0
        setContent { CommunityQrCodeDialog(onDismiss = { dismissed++ }, loadQrCode = { answers.removeFirst() }) }

        // The messages appear in the queue's order, and each click loads the next answer.
        for (message in listOf("后台未返回有效二维码", "后台返回的二维码图片无法识别", "网络不可用")) {
            waitUntil { onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("点击重新加载").performClick()
        }
        waitUntil { onAllNodesWithContentDescription("企业微信群二维码").fetchSemanticsNodes().isNotEmpty() }
        // Once the QR code is shown, the failure text is gone.
        onNodeWithText("二维码加载失败").assertDoesNotExist()
        onAllNodesWithText("关闭").onFirst().performClick()
        // The close button calls onDismiss exactly once.
        assertEquals(1, dismissed)
    }
}
