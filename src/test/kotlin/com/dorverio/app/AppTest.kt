/*
 * Base class for the Robolectric screen and data tests. Each test gets a fresh in-process
 * PanelStub and points the stored base URL at it. It can then seed data through ApiClient with
 * account, fund and order before launching MainActivity. The screen helpers see, tap, click, type,
 * tab and gone all work through Compose semantics and wait up to 10 s for content. waitFor instead
 * drives the main looper for direct view-model calls. Subclasses seed first and launch second.
 */
package com.dorverio.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorverio.app.data.ApiClient
import com.dorverio.app.data.ApiKeyStore
import com.dorverio.app.data.ApiResult
import com.dorverio.stub.PanelStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** MainActivity against the stand-in panel server, with helpers to find, type and tap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    /**
     * The rule is empty because each test starts MainActivity itself through ActivityScenario,
     * sometimes twice in one test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: PanelStub
    val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A new store is built on every read over the same Application. The tests rely on the app
     * reading the same stored token, base URL and flags.
     */
    val keyStore get() = ApiKeyStore(context)
    val api get() = ApiClient(keyStore)

    @Before fun startStub() {
        // The factory keeps the first test's Application in a static; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // The base URL must be set before launch so the app talks to this test's server; each
        // PanelStub binds its own free port.
        stub = PanelStub(); keyStore.baseUrl = stub.url
    }
    @After fun stopStub() = stub.close()

    fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        // Marks onboarding as seen so the app goes past it. With onboarded = false the flag is
        // left as it is rather than cleared, which a relaunch in the same test relies on.
        if (onboarded) context.getSharedPreferences("digitex_app", Context.MODE_PRIVATE).edit().putBoolean("onboarding_seen", true).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] shows (a part of a text is enough), scrolling lazy lists to it. */
    fun see(text: String): SemanticsNodeInteraction {
        // Each pass re-queries the scrollable nodes, since the tree can change between passes, and
        // tries to scroll every one of them to the text. A list holding no match throws, and
        // runCatching swallows that.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = true)) }
            }
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // Several matches are allowed; the first in tree order is returned.
        return compose.onAllNodes(hasText(text, substring = true))[0]
    }

    /** Taps the first clickable node whose text is exactly [text]. */
    fun tap(text: String) { see(text); click(compose.onAllNodes(hasText(text) and hasClickAction())[0]) }

    /** Runs the node's click action: a touch at its centre could land beside it while loaded content shifts the list. */
    fun click(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    /**
     * This asserts at once without waiting, and it counts substring matches, so any longer text
     * containing this one also makes it fail.
     */
    fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).assertCountEquals(0)
    fun tab(label: String) {
        // Tabs are found as selectable nodes, which keeps a tab label apart from a heading or
        // button with the same text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        click(compose.onNode(hasText(label) and isSelectable()))
    }
    fun type(label: String, value: String) {
        // onNodeWithText needs exactly one match, so a label shared by two fields would fail here.
        // Clearing first makes each call replace the value, and typing an empty string leaves the
        // field cleared.
        see(label); compose.onNodeWithText(label).performTextClearance(); compose.onNodeWithText(label).performTextInput(value)
    }

    /** Runs the main looper until [done] holds: for AppViewModel calls, whose HTTP runs on Dispatchers.IO. */
    fun waitFor(done: () -> Boolean) {
        // 1000 rounds with a 10 ms sleep give the roughly 10 s named in the message. Idling the
        // main looper each round lets results posted back from Dispatchers.IO reach the view
        // model's state.
        repeat(1000) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("condition not met in 10 s")
    }

    /** An account made and signed in through the API, [funds] USD paid in through a deposit. */
    fun account(username: String = "amina", password: String = "secret1", funds: String? = null, ref: String = "") = runBlocking {
        // The signup result is ignored, so calling this for a name that already exists still just
        // signs in. The login must succeed, and its token stays in keyStore for the app to pick
        // up.
        api.signup(username, "$username@mail.example", password, password, ref)
        check(api.login(username, password) is ApiResult.Success)
        funds?.let { fund(it) }
    }

    fun fund(amount: String) = runBlocking {
        // Opens a new pending M-Pesa deposit, then credits the first deposit listed, which is the
        // newest since the server lists newest first.
        api.mpesaDeposit()
        stub.markDepositPaid((api.deposits(1, 50) as ApiResult.Success).data.first().id, amount)
    }

    /** Places an order through the API and gives its id. */
    fun order(serviceId: Int = 201, quantity: Int = 500) =
        runBlocking { (api.addOrder(serviceId, "https://tiktok.example/@amina", quantity, java.util.UUID.randomUUID().toString()) as ApiResult.Success).data }
}
