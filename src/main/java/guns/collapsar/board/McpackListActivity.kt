/*
 * Lists the mod titles held in the companion's shared list and records the tapped entry for the
 * detail screen.
 */
package guns.collapsar.board

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import guns.collapsar.board.data.ModMcpack

/**
 * List screen that LoadingActivity opens: one row a loaded mod, by title. Choosing one makes it
 * selectedMcpackMod and opens McpackActivity.
 */
class McpackListActivity : AppCompatActivity() {
    companion object {
        /**
         * LoadingActivity's background loader fills this list, and this screen reads it. It lives
         * as long as the process, and LoadingActivity swaps in a new list on each start.
         */
        var arrayListModMcpack = ArrayList<ModMcpack>()
        var selectedMcpackMod: ModMcpack? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list_activity)
        val list = findViewById<ListView>(R.id.mcpack_list)
        // The titles are copied once here, so entries added later appear only when the activity is
        // created again.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayListModMcpack.map { it.z68pusd4 })
        list.setOnItemClickListener { _, _, position, _ ->
            selectedMcpackMod = arrayListModMcpack[position]
            startActivity(Intent(this, McpackActivity::class.java))
        }
    }
}
