/*
 * Drives the app under Robolectric the way a device's launcher and user would, either from the
 * command line or as a test. main runs the AppHost test through JUnitCore and turns its result
 * into the exit code. start calls launch, which picks the launcher activity, follows each activity
 * start and grants each permission request while turning the main looper. start then prints the
 * view tree of the activity on top and writes a PNG of its window. The ui system property set to
 * tv switches the qualifiers, UI mode and launcher category before anything is started.
 */
package com.evdanex.video.host

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: plays the host's part for the app under Robolectric and no more. Robolectric boots the
 * Application named in the manifest; [launch] starts the LAUNCHER activity (LEANBACK_LAUNCHER with
 * -Dui=tv) as a launcher would, answers permission requests as a user who allows them, starts each
 * activity that the one on top asks for, runs the main looper, then prints the activity on top and
 * its view tree and saves a PNG of the screen under target/.
 */
fun main() {
    // Runs the test class in this JVM and prints each failure's stack trace; the process exits
    // with 0 only when every test passed, otherwise with 1.
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * NATIVE graphics mode makes View.draw paint real pixels into the bitmap that screenshot saves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        // Any other value of the property, including none, gives the phone run.
        val tv = System.getProperty("ui") == "tv"
        val top = launch(tv, seconds = 5)
        println("On top: ${top.javaClass.name}")
        println(viewTree(top.window.decorView))
        // The name follows the mode, giving target/start-tv.png or target/start-phone.png relative
        // to the working directory.
        val png = File("target/start-${if (tv) "tv" else "phone"}.png")
        println("Screen: ${png.absolutePath} (${screenshot(top, png)})")
    }

    companion object {
        /** Starts the launcher activity and hands on through the activities it starts; returns the one on top. */
        fun launch(tv: Boolean, seconds: Int): Activity {
            val app = RuntimeEnvironment.getApplication()
            if (tv) {
                // Set before the first activity is built, so that its resources and UI mode are
                // already those of a television when it is created.
                RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
                shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
            }
            val main = Intent(Intent.ACTION_MAIN)
                .addCategory(if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
            // first() throws NoSuchElementException when this package has no activity for the
            // chosen category, so the run fails at once.
            val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
            // The same intent is reused with the resolved class name; FLAG_ACTIVITY_NEW_TASK
            // matches a start from outside any task, as a launcher makes.
            var intent = main.setClassName(app, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            var top = start(intent)
            // Holds the request already answered, compared by identity, so that the same request
            // returned again by lastRequestedPermission in a later round is not granted twice.
            var answered: Any? = null
            // seconds * 10 rounds of 100 ms each; seconds = 5 gives 50 rounds, which is about 5 s
            // of wall time and 5 s of looper time.
            repeat(seconds * 10) {
                // The looper's clock is paused, so real time passes too: network replies then land on time.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val request = shadowOf(top).lastRequestedPermission
                if (request != null && request !== answered) {
                    answered = request
                    allow(app, top, request.requestCode, request.requestedPermissions)
                }
                // A start can be recorded on the top activity or on the application, and the
                // activity is checked first. An intent without a component is ignored because
                // start needs a class name.
                val next = shadowOf(top).nextStartedActivity ?: shadowOf(app).nextStartedActivity
                if (next != null && next.component != null) {
                    intent = next
                    // The new activity becomes top, so later permission requests and starts are
                    // read from it; the previous one is not finished here.
                    top = start(intent)
                }
            }
            return top
        }

        @Suppress("UNCHECKED_CAST")
        private fun start(intent: Intent): Activity {
            // Loads the class named by the intent, then setup() takes it through create, start,
            // postCreate, resume and visible, so its views exist before the next round.
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        /** The user's part: allows what the activity asked for. */
        private fun allow(app: Application, activity: Activity, requestCode: Int, permissions: Array<String>) {
            // The permissions are granted on the application first, so that checks made inside
            // onRequestPermissionsResult see them granted; the result array holds one
            // PERMISSION_GRANTED per requested permission.
            shadowOf(app).grantPermissions(*permissions)
            activity.onRequestPermissionsResult(
                requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        }

        /**
         * Gives one line per view, indented by two spaces per depth, followed by its children's
         * lines in child order, recursively. For example, a FrameLayout holding a TextView with id
         * title and text Hi gives FrameLayout and then an indented TextView #title "Hi".
         */
        fun viewTree(view: View, depth: Int = 0): String {
            // An id without a resource entry name makes getResourceEntryName throw; runCatching
            // turns that into no id being shown.
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
            val hidden = if (view.visibility != View.VISIBLE) " (hidden)" else ""
            val line = "  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text + hidden
            val children = (view as? ViewGroup)?.let { group ->
                (0 until group.childCount).map { viewTree(group.getChildAt(it), depth + 1) }
            } ?: emptyList()
            return (listOf(line) + children).joinToString("\n")
        }

        fun screenshot(activity: Activity, file: File): String {
            val root = activity.window.decorView
            // A view not yet laid out has a width or height of 0, which createBitmap rejects, so
            // each side is at least 1 pixel; the returned size then reads 1x1.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Creates the parent directory if needed; PNG is lossless, so the quality value 100
            // has no effect.
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return "${bitmap.width}x${bitmap.height}"
        }
    }
}
