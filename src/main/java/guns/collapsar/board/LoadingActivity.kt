/*
 * Shows a splash screen while the catalogue is read from assets into McpackListActivity's shared
 * list, then hands over to that list screen. Two coroutines start in onCreate. One runs on the
 * main thread and drives the bars and the hand-off. The other parses shrimp.json in the
 * background. Nothing joins the two, so McpackListActivity sees only the entries the loader has
 * added by the time it builds its adapter.
 */
package guns.collapsar.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import guns.collapsar.board.data.ModMcpack

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Splash screen that fills six bars 500 ms apart, about 3 s in all, then opens McpackListActivity
 * and finishes so Back does not return here.
 */
class LoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_activity)

        // Runs on the main dispatcher, so each delay suspends without blocking the UI and the view
        // updates run on the UI thread; this scope is created here and is not tied to the
        // activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            findViewById<ImageView>(R.id.rec1).setImageResource(R.drawable.solid_loading_rect)
            delay(500)
            findViewById<ImageView>(R.id.rec2).setImageResource(R.drawable.solid_loading_rect)
            delay(500)
            findViewById<ImageView>(R.id.rec3).setImageResource(R.drawable.solid_loading_rect)
            delay(500)
            findViewById<ImageView>(R.id.rec4).setImageResource(R.drawable.solid_loading_rect)
            delay(500)
            findViewById<ImageView>(R.id.rec5).setImageResource(R.drawable.solid_loading_rect)
            delay(500)
            findViewById<ImageView>(R.id.rec6).setImageResource(R.drawable.solid_loading_rect)


            // Reached after the sixth bar, about 3000 ms after onCreate (6 × 500).
            val intent = Intent(baseContext, McpackListActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Each launch starts from a fresh list.
        McpackListActivity.arrayListModMcpack = ArrayList<ModMcpack>()
        // No dispatcher is given, so this runs on Dispatchers.Default, off the main thread.
        GlobalScope.launch {
            // The whole file is read into one string once, and use closes the reader even if
            // reading throws.
            val json: String =
                applicationContext.assets.open("shrimp.json").bufferedReader().use {
                    it.readText()
                }
            // Reads entries keyed "0" to "19" under "z68pus_list". An entry that is missing or
            // fails to parse is skipped.
            for (i in 0..19) {
                try {
                    // Each pass parses the full JSON text again before Gson maps the chosen entry
                    // onto ModMcpack by field name, so the 20 keys cost 20 parses of the same
                    // text.
                    McpackListActivity.arrayListModMcpack.add(
                        Gson().fromJson(
                            JSONObject(json).getJSONObject("z68pus_list").getJSONObject("$i")
                                .toString(), ModMcpack::class.java
                        )
                    )
                    // Favorite state comes from "LikeHolder" under z68pusWn, and is false when
                    // never set.
                    McpackListActivity.arrayListModMcpack.last().isFavorite =
                        getSharedPreferences(
                            "LikeHolder",
                            Context.MODE_PRIVATE
                        ).getBoolean(McpackListActivity.arrayListModMcpack.last().z68pusWn, false)
                } catch (e: Exception) {
                }
            }
        }
    }
}
