package com.nordelia.viva

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nordelia.viva.security.AlarmState
import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import util.PreferenceStore
import java.util.concurrent.Executor

/** Shared by the tests: one stand-in server per test JVM, the app pointed at it, and waiting on the main looper. */
object TestSupport {
    val stub: StubServer by lazy { StubServer.start(0) }

    fun app() = RuntimeEnvironment.getApplication()

    /** Points the app's server_url setting at the stand-in clears the state the app keeps in statics and
     * installs WorkManager. */
    fun pointAtStub() {
        PreferenceStore.putString(app(), "server_url", stub.url())
        AlarmState.reset()
        AlarmState.getOrCreate().clearListeners()
        installWorkManager()
    }

    /** WorkManager in memory and with no schedulers, in place of the app's own: enqueued work waits for runEnqueued. */
    fun installWorkManager(): WorkManagerImpl {
        val ctx = app()
        val config = Configuration.Builder().build()
        val tasks = WorkManagerTaskExecutor(Executor { it.run() })
        val db = WorkDatabase.create(ctx, tasks.backgroundExecutor, true)
        return WorkManagerImpl(ctx, config, tasks, db, emptyList(), Processor(ctx, config, tasks, db, emptyList()))
            .also { WorkManagerImpl.setDelegate(it) }
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on other threads). */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in $timeoutMs ms")
    }

    /** Starts the app from its launcher intent, as the launcher does. */
    fun launchMain(): MainActivity {
        val intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Starts the activity that the given one started last. */
    inline fun <reified T : Activity> followStarted(from: Activity): T {
        val next: Intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(T::class.java, next).setup().get()
    }

    /** The texts of the visible text views and buttons, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
