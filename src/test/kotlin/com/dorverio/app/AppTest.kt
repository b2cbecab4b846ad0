package com.dorverio.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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

/** MainActivity against the stand-in panel server, with helpers to find, type and tap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: PanelStub
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val keyStore get() = ApiKeyStore(context)
    val api get() = ApiClient(keyStore)

    @Before fun startStub() { stub = PanelStub(); keyStore.baseUrl = stub.url }
    @After fun stopStub() = stub.close()

    fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        if (onboarded) context.getSharedPreferences("digitex_app", Context.MODE_PRIVATE).edit().putBoolean("onboarding_seen", true).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] shows (a part of a text is enough), scrolling lazy lists to it. */
    fun see(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = true)) }
            }
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = true))[0]
    }

    fun tap(text: String) { see(text).performClick(); compose.waitForIdle() }
    fun type(label: String, value: String) { see(label); compose.onNodeWithText(label).performTextInput(value) }

    /** An account made and signed in through the API, [funds] USD paid in through a deposit. */
    fun account(username: String = "amina", password: String = "secret1", funds: String? = null, ref: String = "") = runBlocking {
        api.signup(username, "$username@mail.example", password, password, ref)
        check(api.login(username, password) is ApiResult.Success)
        if (funds != null) {
            api.mpesaDeposit()
            stub.markDepositPaid((api.deposits(1, 50) as ApiResult.Success).data.first().id, funds)
        }
    }
}
