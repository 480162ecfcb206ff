package com.ixdania.pocket.jobs

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixdania.pocket.MainActivity
import com.ixdania.pocket.stubs.PocketApiServer
import com.ixdania.pocket.ui.PocketUiState
import com.ixdania.pocket.ui.PocketViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Base of the jobs' tests: the Pocket API stand-in on a loopback port with the app pointed at it,
 * MainActivity launched as a user reaches it, and every toast its view model raised.
 */
@RunWith(AndroidJUnit4::class)
abstract class PocketAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var server: PocketApiServer
    protected lateinit var scenario: ActivityScenario<MainActivity>
    protected lateinit var viewModel: PocketViewModel
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    private val toasts = linkedMapOf<Long, String>()
    protected val state: PocketUiState get() = viewModel.uiState.value

    @Before fun startApi() {
        server = PocketApiServer().start()
        System.setProperty("pocket.api.url", server.baseUrl)
        // The default view-model factory keeps the first test's Application, and with it its stored drafts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the roots of the first test's data folder; Robolectric gives each test a new one.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun stopAll() {
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        scenario = ActivityScenario.launch(intent.setClassName(app, MainActivity::class.java.name))
        scenario.onActivity { activity ->
            viewModel = ViewModelProvider(activity)[PocketViewModel::class.java]
            // Unconfined: every state is seen as it is set, before the snackbar clears its toast.
            activity.lifecycleScope.launch(Dispatchers.Unconfined) {
                viewModel.uiState.collect { s -> s.statusToast?.let { toasts[s.toastId] = it } }
            }
        }
    }

    protected fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring = substring).performScrollTo()

    /** Clicks through the node's own action: a snackbar over it doesn't take the tap. */
    protected fun click(text: String, substring: Boolean = false) {
        node(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun tab(label: String) {
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the main looper while waiting, where the API's answers arrive. */
    protected fun waitForToast(part: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        toasts.values.any { part in it }
    }

    protected fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
