/*
 * Runs the whole app under Robolectric, starting from the launcher intent. The paused main looper
 * is driven by hand, so the delays in the activities' main-thread coroutines pass in virtual time.
 * Helpers chain the screens: startApp runs the splash and opens the list it started, detail opens
 * the first entry, and download performs the two-tap install. The catalogue loader runs on a real
 * background thread, so startApp polls the shared list with a real-time timeout.
 */
package guns.collapsar.board

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file the activities use, so tests can seed and read favourites
     * directly.
     */
    private val likes = app.getSharedPreferences("LikeHolder", Context.MODE_PRIVATE)

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then, which is how
     * the coroutine delays elapse.
     */
    private fun step(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    private fun launch() = open<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts the app from its launcher, as a user does, and returns the list that the splash opens. */
    private fun startApp(): McpackListActivity {
        val splash = launch()
        // This gives 3500 ms of looper time, past the 3000 ms splash, so the list intent has been
        // started.
        repeat(7) { step(500) }
        // The catalogue loads on another thread while the splash runs.
        val end = System.currentTimeMillis() + 5000
        // Waits at most 5 s of real time for three entries. If fewer arrive, the list opens anyway
        // and later asserts fail.
        while (McpackListActivity.arrayListModMcpack.size < 3 && System.currentTimeMillis() < end) Thread.sleep(10)
        return open(shadowOf(splash).nextStartedActivity)
    }

    private fun detail(): McpackActivity {
        val list = startApp()
        // Taps the first row, whose entry becomes selectedMcpackMod.
        shadowOf(list.findViewById<ListView>(R.id.mcpack_list)).performItemClick(0)
        return open(shadowOf(list).nextStartedActivity)
    }

    private fun download(detail: Activity): Intent? {
        val button = detail.findViewById<Button>(R.id.download_btn)
        button.performClick()
        // Runs the first part of the launched coroutine, up to its delay, which sets the label and
        // disables the button.
        step(0)
        assertEquals("Downloading...", button.text)
        assertFalse(button.isClickable)
        step(2000)
        assertEquals("Install", button.text)
        // Drops intents from earlier screens, so the next read returns only what the second tap
        // started.
        shadowOf(detail).clearNextStartedActivities()
        button.performClick()
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun splashFillsBarsHalfASecondApartThenOpensList() {
        val splash = launch()
        val bars = listOf(R.id.rec1, R.id.rec2, R.id.rec3, R.id.rec4, R.id.rec5, R.id.rec6)
            .map { splash.findViewById<ImageView>(it) }
        val filledAt = mutableListOf<Long>()
        // Samples every 10 ms for 4 s and records the clock each time one more bar has a drawable.
        repeat(400) {
            step(10)
            // For example, a gap of 500 to 599 ms gives 5 after division by 100, so frame time
            // under 100 ms per gap still passes.
            if (bars.count { it.drawable != null } > filledAt.size) filledAt += SystemClock.uptimeMillis()
        }
        // 500 ms apart, plus the frames that this host draws between them.
        assertEquals(List(5) { 5L }, filledAt.zipWithNext { a, b -> (b - a) / 100 })
        assertTrue(splash.isFinishing)
        assertEquals(McpackListActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun catalogueLoadsEntriesWithStoredFavourites() {
        // The key is seeded before start so the loader reads it, because castle is the first
        // entry's preference key.
        likes.edit().putBoolean("castle", true).commit()
        startApp()
        val mods = McpackListActivity.arrayListModMcpack
        assertEquals(listOf("castle.mcpack", "forest.mcpack", "ocean.mcpack"), mods.map { it.z68pust3 })
        assertEquals(listOf(true, false, false), mods.map { it.isFavorite })
    }

    @Test
    fun listShowsTitlesAndOpensTheChosenMod() {
        val list = startApp()
        val view = list.findViewById<ListView>(R.id.mcpack_list)
        val titles = (0 until view.adapter.count).map { view.adapter.getItem(it) }
        titles.forEach(::println)
        assertEquals(listOf("Castle Pack", "Forest Pack", "Ocean Pack"), titles)
        shadowOf(view).performItemClick(1)
        assertEquals("Forest Pack", McpackListActivity.selectedMcpackMod!!.z68pusd4)
        assertEquals(McpackActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun detailShowsTheModAsksForStorageAndGoesBack() {
        val detail = detail()
        assertEquals("Castle Pack", detail.findViewById<TextView>(R.id.title_mcpack_mod).text)
        assertEquals("Stone walls, towers and a gate.", detail.findViewById<TextView>(R.id.desc_mcpack_mod).text)
        assertEquals(64, (detail.findViewById<ImageView>(R.id.image_mcpack).drawable as BitmapDrawable).bitmap.width)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(detail).lastRequestedPermission.requestedPermissions)
        detail.findViewById<ImageView>(R.id.back_image).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun favouriteIsStoredAndReadBackOnNextStart() {
        detail().findViewById<CheckBox>(R.id.isfavorite_mcpack).performClick()
        assertTrue(likes.getBoolean("castle", false))
        assertTrue(McpackListActivity.selectedMcpackMod!!.isFavorite)
        // A second full start rebuilds the list from preferences, so the box stays checked only if
        // the write was stored.
        assertTrue(detail().findViewById<CheckBox>(R.id.isfavorite_mcpack).isChecked)
    }

    @Test
    fun installHandsTheCopiedPackToTheGame() {
        val intent = download(detail())!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A FileProvider authority shows that the content-URI branch was taken.
        assertEquals("guns.collapsar.board.fileProvider", intent.data!!.authority)
        assertEquals("com.mojang.minecraftpe", intent.type)
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(grant, intent.flags and grant)
        // Reading through the content resolver checks that the copied file matches the asset byte
        // for byte.
        assertArrayEquals(app.assets.open("trump/castle.mcpack").readBytes(),
            app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun missingPackStartsNothing() {
        val detail = detail()
        // Swaps in a copy whose pack name has no asset. The asset open then fails before any copy
        // or launch, so the second tap starts nothing.
        McpackListActivity.selectedMcpackMod = McpackListActivity.selectedMcpackMod!!.copy(z68pust3 = "none.mcpack")
        assertNull(download(detail))
    }
}
