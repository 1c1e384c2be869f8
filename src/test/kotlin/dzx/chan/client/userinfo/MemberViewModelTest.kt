package dzx.chan.client.userinfo

import app.chan.client.signInSeeded
import app.chan.client.startStandIn
import app.chan.client.testHost
import app.chan.client.Environment
import app.chan.client.FileStorage
import app.chan.client.GlobalViewModel
import app.chan.client.Platform
import app.chan.client.TerminalInfoProvider
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.SessionStore
import chan.client.api.UserRepository
import chan.client.api.apiCall
import com.russhwolf.settings.PropertiesSettings
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberPayType.ALIPAY
import dzx.chan.client.api.data.MemberPayType.POINTS
import dzx.chan.client.api.data.MemberPayType.WECHAT
import dzx.chan.client.api.data.PaymentStatus
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserLoginByPhoneRequest
import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.PlatformType
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.StubServer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The account dialog's view model against the stand-in backend, where a payment never completes. */
class MemberViewModelTest {
    companion object {
        private lateinit var server: StubServer


        @JvmStatic @BeforeAll
        fun start() = runBlocking {
            server = startStandIn("member-test")
            SessionStore.restoreSession(testHost())
            var session: Token? = null
            // The lambda captures this var, so it gives null while signIn runs and gives the token
            // once session is assigned below.
            AuthHttpClient.getToken = { session }
            session = signIn("123456").getOrThrow()
            GlobalViewModel.login(session!!)
        }

        /** Signs the seeded account in by phone, password and the captcha's code. */
        private suspend fun signIn(password: String): Result<Token> {
            return signInSeeded(password)
        }

        @JvmStatic @AfterAll
        fun stop() {
            // The session's realtime connection would otherwise outlive this stand-in.
            GlobalViewModel.login(GlobalViewModel.anonymousToken())
            runBlocking { MqttManager.stop() }
            server.stop()
        }
    }

    /** On the main thread, as from the dialog: the view model takes its intents and updates its state there. */
    @Test
    fun `a desktop purchase shows its QR order, which stays unpaid and can be cancelled, and the member level does not change`() = runBlocking(Dispatchers.Main) {
        // Read before ordering, so the last check can show that an unpaid, cancelled order left
        // the level unchanged.
        val levelBefore = UserRepository().getMemberInfo().getOrThrow().memberLevel
        val vm = MemberViewModel(userRepository = UserRepository())

        vm.handleIntent(AccountIntent.DesktopPurchase("VIP_MONTH", MemberPayType.WECHAT, downgrade = false))
        // Waits for the first state that carries a QR payment. The checks below then require its
        // order number to be non-blank and to be the one the view model keeps as pending.
        val ordered = withTimeout(30_000) { vm.uiState.first { it.activeQrPayment != null } }
        assertTrue(ordered.activeQrPayment!!.orderNo.isNotBlank())
        assertEquals(PaymentStatus.PENDING, ordered.paymentStatus)
        assertEquals(ordered.activeQrPayment!!.orderNo, vm.pendingOrderNo)

        vm.handleIntent(AccountIntent.Cancel)
        val cancelled = withTimeout(30_000) { vm.uiState.first { it.paymentStatus == PaymentStatus.CLOSED } }
        assertEquals(false, cancelled.isCancellingPayment)
        assertEquals(levelBefore, UserRepository().getMemberInfo().getOrThrow().memberLevel)
    }

    @Test
    fun `a nickname changed through the view model is what the reloaded account shows`() = runBlocking(Dispatchers.Main) {
        val vm = MemberViewModel(userRepository = UserRepository())
        // Begin picks the field, the change sets its value and Submit saves it, so the three
        // intents must be sent in this order.
        vm.handleIntent(AccountIntent.BeginUpdateProfileField(ProfileField.NickName))
        vm.handleIntent(AccountIntent.ChangeProfileFieldValue("改过的昵称"))
        vm.handleIntent(AccountIntent.Submit)
        val saved = withTimeout(30_000) { vm.uiState.first { it.profileSuccessVersion > 0 && it.userInfo != null } }
        assertEquals("改过的昵称", saved.userInfo!!.nickName)
        assertEquals("改过的昵称", UserRepository().fetchUserInfo().getOrThrow().nickName)
    }

    @Test
    fun `a changed password signs in, and the old one no longer does`() = runBlocking(Dispatchers.Main) {
        val vm = MemberViewModel(userRepository = UserRepository())
        vm.handleIntent(AccountIntent.ChangePasswordValue("currentPwd", "123456"))
        vm.handleIntent(AccountIntent.ChangePasswordValue("newPwd", "654321"))
        vm.handleIntent(AccountIntent.ChangePasswordValue("confirmNewPwd", "654321"))
        vm.changePassword()
        withTimeout(30_000) { vm.uiState.first { it.changePwdSuccessVersion > 0 } }
        assertTrue(signIn("123456").isFailure)
        assertTrue(signIn("654321").isSuccess)
    }

    @Test
    fun `plans are offered by their type, with no upgrade from a level the account lacks, no cash order at no price`() = runBlocking {
        val plans = UserRepository().fetchMemberPlans().getOrThrow()
        // offers maps each plan code to its action and payment types and drops plans for which
        // planOffer gives null. For example, SVIP_UPGRADE is dropped for FREE but is offered to
        // VIP as an upgrade paid only in points.
        fun offers(level: MemberLevel) = plans.mapNotNull { plan -> planOffer(plan, level)?.let { plan.code to it } }.toMap()
        val cash = listOf(WECHAT, ALIPAY, POINTS)
        assertEquals(
            mapOf("VIP_MONTH" to (PlanAction.Upgrade to cash), "VIP_YEAR" to (PlanAction.Upgrade to cash), "SVIP_MONTH" to (PlanAction.Upgrade to cash),
                "SVIP_YEAR" to (PlanAction.Upgrade to cash), "VIP_POINTS" to (PlanAction.Exchange to listOf(POINTS))),
            offers(MemberLevel.FREE),
        )
        // For a VIP, its own level's plans become renewals and the points-only SVIP_UPGRADE
        // appears.
        assertEquals(
            mapOf("VIP_MONTH" to (PlanAction.Renew to cash), "VIP_YEAR" to (PlanAction.Renew to cash), "SVIP_MONTH" to (PlanAction.Upgrade to cash),
                "SVIP_YEAR" to (PlanAction.Upgrade to cash), "SVIP_UPGRADE" to (PlanAction.Upgrade to listOf(POINTS)), "VIP_POINTS" to (PlanAction.Exchange to listOf(POINTS))),
            offers(MemberLevel.VIP),
        )
        assertEquals(
            mapOf("VIP_MONTH" to (PlanAction.Downgrade to cash), "VIP_YEAR" to (PlanAction.Downgrade to cash), "SVIP_MONTH" to (PlanAction.Renew to cash),
                "SVIP_YEAR" to (PlanAction.Renew to cash)),
            offers(MemberLevel.SVIP),
        )
    }

    @Test
    fun `a member cancels renewal through the view model, a free account has none to cancel`() = runBlocking(Dispatchers.Main) {
        val account = server.store.findLogin(GlobalViewModel.account)!!
        val vm = MemberViewModel(userRepository = UserRepository())
        // cancelRenewal returns a Job. Joining it makes its toast and its store change visible
        // before the assertions run.
        vm.cancelRenewal().join()
        assertEquals("当前没有可取消的续费", ToasterViewModel.state.value.message)
        assertEquals(false, account.renewalCancelled)
        try {
            // 30 * 86_400_000L is 30 days in milliseconds, 2,592,000,000, which is past
            // Int.MAX_VALUE, so the L suffix keeps the product a Long.
            account.apply { memberLevel = "VIP"; memberExpireAt = System.currentTimeMillis() + 30 * 86_400_000L }
            vm.cancelRenewal().join()
            assertEquals("已取消续费", ToasterViewModel.state.value.message)
            assertTrue(account.renewalCancelled)
        } finally {
            // Restored to FREE even when an assertion fails, since the account is shared with the
            // other tests in this class.
            account.apply { memberLevel = "FREE"; memberExpireAt = null }
        }
    }
}
