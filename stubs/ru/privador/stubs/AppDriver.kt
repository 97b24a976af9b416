// Stand-in for the device's screen and touch: runs MainActivity under Robolectric and plays steps read
// from a file (or "-" for standard input), printing the screen's texts after each step.
package ru.privador.stubs

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.privador.admin.MainActivity
import java.io.File

@RunWith(StubRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDriver {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun drive() {
        val source = System.getProperty("privador.args").orEmpty().ifBlank { "-" }
        val lines = if (source == "-") generateSequence(::readLine).toList() else File(source).readLines()
        val screen = Screen(rule)
        screen.start()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (verb, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            when (verb) {
                "type" -> screen.type(arg.substringBefore('=').trim(), arg.substringAfter('=').trim())
                "click" -> screen.click(arg)
                "wait" -> screen.waitFor(arg)
                "back" -> screen.back()
                "restart" -> screen.restart()
                "screen" -> {}
                "shot" -> screen.shot(File(arg))
                else -> error("unknown step: $line (type LABEL = TEXT, click TEXT, wait TEXT, back, restart, screen, shot FILE)")
            }
            println(screen.texts().joinToString(" | ", prefix = "[", postfix = "]"))
        }
        screen.close()
    }
}

/** MainActivity as a person sees it: the tests and AppDriver act on it through these steps. */
class Screen(private val rule: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    /** Closes the activity and starts it anew in the same process. */
    fun restart() {
        close()
        start()
    }

    fun close() {
        scenario?.close()
        scenario = null
    }

    fun type(label: String, text: String) {
        val field = rule.onNode(hasSetTextAction() and hasText(label, substring = true))
        field.performTextClearance()
        field.performTextInput(text)
        rule.waitForIdle()
    }

    fun click(text: String) {
        val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        waitUntilShown(target)
        rule.onAllNodes(target)[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun waitFor(text: String) = waitUntilShown(hasText(text, substring = true))

    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    fun shot(file: File) {
        file.outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    /** The texts on screen, top to bottom as composed. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "✎" + it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Waits for a node, scrolling lazy lists to it when it is not composed yet. */
    private fun waitUntilShown(matcher: SemanticsMatcher) {
        rule.waitUntil(TIMEOUT_MS) {
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() || runCatching {
                rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher)
            }.isSuccess
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000L
    }
}
