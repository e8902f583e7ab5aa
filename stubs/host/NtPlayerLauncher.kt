package com.selleren.ntplayer.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.MainActivity
import com.selleren.ntplayer.stubs.provider.ProviderStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import kotlin.math.abs

/**
 * The start, a stand-in for the device: runs MainActivity under Robolectric with the device's
 * keystore and the IPTV provider stood in, then plays the user's steps from the file named by
 * -Dsteps (default stubs/host/start.steps): `tap <text>`, `type <label> = <value>`, `wait <text>`,
 * `back`, `restart` (leave the app and open it again in the same application), `#` comments,
 * `${provider}` for the provider stand-in's address. While a step waits for a text, the device's
 * clock moves with it. After each step it prints the texts on screen and saves
 * target/launcher/step-N.png. Not a test: the normal run skips it.
 * The device speaks Spanish, the app's default language, so steps name the default strings.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w411dp-h891dp")
class NtPlayerLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The activity on screen: the rule's first one, then the one each `restart` opens. */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun start() {
        scenario = compose.activityRule.scenario
        val steps = File(System.getProperty("steps") ?: "stubs/host/start.steps").readLines()
            .map { it.trim().replace("\${provider}", provider.baseUrl) }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        steps.forEachIndexed { index, step ->
            println("step ${index + 1}: $step")
            val argument = step.substringAfter(' ', "")
            // The screen is reported after a failed step too, to show what was there instead.
            try {
                when (step.substringBefore(' ')) {
                    "tap" -> tap(argument)
                    "type" -> find(argument.substringBefore(" = "), hasSetTextAction())
                        .apply { runCatching { performScrollTo() } }
                        .performTextReplacement(argument.substringAfter(" = "))
                    "wait" -> find(argument)
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "restart" -> {
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                    }
                    else -> error("unknown step: $step")
                }
                compose.waitForIdle()
            } finally {
                report(index + 1)
            }
        }
    }

    /**
     * Taps the node showing [text]; a plain label that takes no tap (a checkbox's text beside it)
     * passes the tap to the control on its row, nearest first.
     */
    private fun tap(text: String) {
        val shown = find(text).apply { runCatching { performScrollTo() } }
        val label = shown.fetchSemanticsNode()
        if (SemanticsActions.OnClick in label.config) {
            shown.performClick()
            return
        }
        val controls = compose.onAllNodes(hasClickAction())
        val row = label.boundsInRoot
        val nearest = controls.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.center.y in row.top..row.bottom }
            .minByOrNull { abs(it.value.boundsInRoot.center.x - row.center.x) }
            ?: error("nothing to tap at: $text")
        controls[nearest.index].performClick()
    }

    /** The first node showing [text], exactly or else within a longer text, once it appears. */
    private fun find(text: String, also: SemanticsMatcher? = null): SemanticsNodeInteraction {
        val matchers = listOf(false, true).map { substring ->
            val shows = hasText(text, substring) or hasContentDescription(text, substring)
            if (also == null) shows else shows and also
        }
        fun present() = matchers.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil("\"$text\" on screen", TIMEOUT_MILLIS) {
            // The device's clock runs while the user waits; Robolectric moves it only when told.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            present() != null
        }
        return compose.onAllNodes(present()!!).onFirst()
    }

    private fun report(step: Int) {
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        println("screen after step $step: " + roots.flatMap(::texts).joinToString(" | "))
        val directory = File("target/launcher").apply { mkdirs() }
        // captureToImage waits for a frame commit that Robolectric never reports, so each window
        // (the activity's, then any dialog's) is drawn into a bitmap instead.
        val windows = WindowManagerGlobal.getInstance().let { manager -> manager.viewRootNames.map(manager::getRootView) }
        windows.forEachIndexed { index, view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(directory, if (index == 0) "step-$step.png" else "step-$step-$index.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)

    companion object {
        private const val TIMEOUT_MILLIS = 20_000L
        private lateinit var provider: ProviderStandIn

        @JvmStatic
        @BeforeClass
        fun startDevice() {
            AndroidKeyStoreStandIn.install()
            provider = ProviderStandIn()
            println("provider stand-in at ${provider.baseUrl}")
        }

        @JvmStatic
        @AfterClass
        fun stopDevice() = provider.close()
    }
}
