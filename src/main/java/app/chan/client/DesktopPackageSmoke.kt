package app.chan.client

import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.MarketData
import dzx.chan.client.model.QuoteData
import app.chan.client.util.ChanUtil
import app.chan.client.util.ChartCalculator
import app.chan.client.util.JsonConfig
import pellania.composeapp.generated.resources.Res
import dzx.chan.client.api.data.UserChartConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.awt.GraphicsEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.prefs.Preferences
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.sound.sampled.AudioSystem
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializerOrNull
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.jetbrains.skia.Surface
import org.koin.dsl.koinApplication

/**
 * Self-check for the packaged desktop build. run() first calls the two private checks. It then
 * exercises serialization, coroutine dispatchers, crypto and TLS, the HTTP and MQTT clients, Koin,
 * locale and fonts, bundled resources, audio decoding and Skia. The first failed check() throws,
 * so each OK line prints only after every earlier step has passed.
 */
object DesktopPackageSmoke {
    /**
     * runBlocking lets withContext switch dispatchers from a plain caller. Any failed check
     * escapes run() as an IllegalStateException.
     */
    fun run() = runBlocking {
        checkChartConfigs()
        checkPackagedClasses()
        val json = JsonConfig.json
        // The checks below tie the short keys to properties: t to time, f to finished and r to
        // revision, so a renamed or stripped field fails here.
        val quote = json.decodeFromString<QuoteData>("""{"t":1,"v":[1.0,2.0],"f":true,"e":"test","r":2}""")
        check(quote.time == 1L && quote.finished == true && quote.revision == 2L)
        // Encoding and then decoding must yield an object equal to the original, which relies on
        // QuoteData equality.
        check(json.decodeFromString<QuoteData>(json.encodeToString(quote)) == quote)
        val chart = PrimaryChartConfig()
        check(json.decodeFromString<PrimaryChartConfig>(json.encodeToString(chart)) == chart)
        val user = UserChartConfig(alertPreferences = AlertPreferences(toast = false, sound = true))
        // If parseOrNull returns null, the safe call yields null and the comparison is false, so
        // the check fails instead of throwing a null error.
        check(UserChartConfig.parseOrNull(json.encodeToString(user))?.alertPreferences == user.alertPreferences)
        check(flowOf(1, 2).map { it + 1 }.toList() == listOf(2, 3))
        // Dispatchers.Main must resolve to the Swing event thread; the check fails on any other
        // Main thread.
        withContext(Dispatchers.Main) { check(SwingUtilities.isEventDispatchThread()) }
        withContext(Dispatchers.IO) { check(Thread.currentThread().isAlive) }

        // Generating a 256-bit EC key pair proves an EC provider exists in the packaged runtime.
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(256)
        generator.generateKeyPair()
        SSLContext.getInstance("TLS").init(null, null, null)
        // A null KeyStore makes the factory load the runtime's default trust store. The check
        // needs at least one X509 manager with a nonempty issuer list, so a runtime without CA
        // certificates fails.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
        check(trustManagers.filterIsInstance<X509TrustManager>().any { it.acceptedIssuers.isNotEmpty() })

        // Only construction and close are exercised; no request is sent.
        HttpClient(OkHttp).close()
        // One client is built for each of tcp, ssl, ws and wss. Closing without connecting means
        // no broker has to be running.
        listOf("tcp://127.0.0.1:1883", "ssl://127.0.0.1:8883", "ws://127.0.0.1:80/mqtt", "wss://127.0.0.1:443/mqtt")
            .forEach { uri -> MqttAsyncClient(uri, "desktop-package-smoke", MemoryPersistence()).close() }
        // appModule must load into a throwaway Koin application, which is closed right away.
        koinApplication { modules(appModule) }.close()
        check(Preferences::class.java.module.name == "java.prefs")

        val chinese = "缠论智解"
        // The string only round-trips if the GB18030 charset is bundled.
        check(String(chinese.toByteArray(Charset.forName("GB18030")), Charset.forName("GB18030")) == chinese)
        // Passes only if Chinese locale display data is present.
        check(Locale.CHINA.getDisplayLanguage(Locale.CHINA) == "中文")
        check(GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.isNotEmpty())
        check(Res.readBytes("files/legal/privacy-policy.txt").isNotEmpty())
        // Both upgrade scripts must be on the classpath. checkNotNull fails when a script is
        // missing, and reading one byte fails when it is empty.
        listOf("sh", "ps1").forEach { extension ->
            checkNotNull(DesktopUpgradeHelper::class.java.getResourceAsStream("/desktop-upgrade/upgrade.$extension"))
                .use { check(it.read() != -1) }
        }
        (1..3).forEach { index ->
            Res.readBytes("files/alert-knock-$index.wav").let { bytes ->
                AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)).use { stream ->
                    check(stream.format.channels == 1 && stream.format.sampleSizeInBits == 16)
                    check(stream.frameLength > 0)
                }
            }
        }
        // Drawing on an 8x8 raster surface needs the native Skia library; 0xffffffff is opaque
        // white in ARGB.
        Surface.makeRasterN32Premul(8, 8).use { surface -> surface.canvas.clear(0xffffffff.toInt()) }
        println("DESKTOP_PACKAGE_SMOKE_OK: serialization, coroutines, TLS, MQTT, DI, locale, fonts, resources, audio, Skia")
    }

    /**
     * Builds charts from one fixed close series. For every engine and level mode, the result must
     * match a reference built with the default engine and no calculator.
     */
    private fun checkChartConfigs() {
        // The closes swing up and down between about 8 and 13.7, giving several turns for pens to
        // form.
        val trend = listOf(10.0, 10.8, 11.6, 12.4, 13.2, 12.5, 11.8, 11.1, 10.4, 9.7, 10.5, 11.3, 12.1, 12.9, 13.7, 12.8, 11.9, 11.0, 10.1, 9.2, 10.0, 10.9, 11.8, 12.7, 13.6, 12.6, 11.6, 10.6, 9.6, 8.6, 9.5, 10.4, 11.3, 12.2, 13.1, 12.1, 11.1, 10.1, 9.1, 8.1)
        val primary = PrimaryChartConfig(
            buy1DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
            sell1DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL
        )
        val secondary = SecondaryChartConfig()
        // Each engine adds four checks, two level modes times two series, so with two engine
        // entries checks ends at 8.
        var checks = 0
        ChanCalculationEngine.entries.forEach { engine ->
            listOf(false, true).forEach { multiLevel ->
                val calculator = ChartCalculator()
                listOf(trend, trend + listOf(8.9, 9.7)).forEach { values ->
                    val market = ChanUtil.buildChart(values.toMarketData(), primary, secondary)
                    val calculationMarkets = values.toMarketData()
                    val config = primary.copy(calculationEngine = engine)
                    val actual = if (multiLevel) {
                        // The multi-level path uses DAY frequency with an empty map for other
                        // levels.
                        ChanUtil.buildMultiLevelChart(calculationMarkets, KlineFreq.DAY, emptyMap(), config, secondary, calculator, "package-smoke")
                    } else {
                        ChanUtil.buildChart(calculationMarkets, config, secondary, calculator, "package-smoke")
                    }
                    // Pens must be nonempty and equal to the reference. The message names the
                    // engine, the level flag and the bar count.
                    check(market.pens.isNotEmpty() && actual.pens == market.pens) {
                        "成品主图笔解析异常：engine=$engine, multiLevel=$multiLevel, size=${calculationMarkets.size}"
                    }
                    check(
                        (actual.calculationMarkets ?: calculationMarkets).any {
                            it.chanMarketData != null
                        }
                    ) {
                        "成品主图缺少缠论 K 线包含关系"
                    }
                    checks += 1
                }
            }
        }
        println("DESKTOP_PACKAGE_CHART_OK: checks=$checks")
    }

    // Loads every class of the packaged JAR and checks enum entries and serializers are still present.
    @OptIn(kotlinx.serialization.InternalSerializationApi::class)
    private fun checkPackagedClasses() {
        val owner = DesktopPackageSmoke::class.java
        // The code-source location must be a .jar file; running from a class directory fails the
        // next check.
        val source = File(owner.protectionDomain.codeSource.location.toURI())
        check(source.isFile && source.extension == "jar") { "发布自检必须从打包后的 JAR 执行" }
        var classes = 0
        var serializers = 0
        var enums = 0
        JarFile(source).use { jar ->
            jar.entries().asSequence().filter { it.isClassEntry() }.forEach { entry ->
                val type = Class.forName(entry.name.removeSuffix(".class").replace('/', '.'), false, owner.classLoader)
                // Reading declared members makes the JVM resolve their signature types, so a class
                // that refers to a stripped type fails here.
                type.declaredMethods
                type.declaredConstructors
                type.declaredFields
                classes += 1
                if (type.isEnum) {
                    val values = type.enumConstants ?: error("枚举入口被裁剪：${type.name}")
                    val valueOf = type.getMethod("valueOf", String::class.java)
                    // valueOf must be made accessible before invoke, and the check fails if that
                    // is refused.
                    check(valueOf.trySetAccessible())
                    // Each constant's name passed to valueOf must return that same instance.
                    values.forEach { value -> check(valueOf.invoke(null, (value as Enum<*>).name) === value) }
                    enums += 1
                }
                // Generic serializable classes are skipped, since a bare KClass supplies no type
                // arguments for their serializer.
                if (type.isAnnotationPresent(Serializable::class.java) && type.typeParameters.isEmpty()) {
                    checkNotNull(type.kotlin.serializerOrNull()) { "缺少序列化器：${type.name}" }
                    serializers += 1
                }
            }
        }
        check(classes > 0 && serializers > 0)
        check(enums > 0)
        println("DESKTOP_PACKAGE_CLASSES_OK: classes=$classes, serializers=$serializers, enums=$enums")
    }

    /**
     * Each close becomes one bar whose time is its zero-padded index. Example: index 7 with close
     * 10.0 gives time "0007" and values 1.0, 9.9, 10.0, 10.3, 9.7, 100.0, 1000.0, 0.0, 0.0.
     */
    private fun List<Double>.toMarketData(): List<MarketData> = mapIndexed { index, close ->
        MarketData(
            time = index.toString().padStart(4, '0'),
            values = listOf(1.0, close - 0.1, close, close + 0.3, close - 0.3, 100.0, close * 100.0, 0.0, 0.0)
        )
    }

    /**
     * Skips META-INF entries, such as versioned copies under META-INF/versions, and the module
     * descriptor, so neither is loaded as a class.
     */
    private fun JarEntry.isClassEntry(): Boolean =
        name.endsWith(".class") && !name.startsWith("META-INF/") && name != "module-info.class"
}
