/*
 * Shows one mod's title, description and image, stores its favourite flag, and installs its pack
 * by copying it out of assets and handing it to the game. Every value comes from
 * McpackListActivity.selectedMcpackMod. The download button takes two taps: the first only runs a
 * timed label change that sets isFileLoaded. The second copies the asset into filesDir through
 * loadMcpackMinecraft, which then calls startMinecraftApplication to build a view intent for the
 * copied file.
 */
package guns.collapsar.board

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Detail screen for McpackListActivity.selectedMcpackMod, which must be set before this activity
 * starts because every read of it uses !!.
 */
class McpackActivity : AppCompatActivity() {
    /**
     * The first download tap only sets this after a 2 s delay. Later taps copy the asset and
     * launch, and it never resets while the activity lives.
     */
    var isFileLoaded = false
    /**
     * This is both the target of the copy and the source of the launch URI. Every download tap
     * sets it before either is used, so loadMcpackMinecraft and startMinecraftApplication depend
     * on that click having run first.
     */
    var mcpackMinecraft: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mcpack_activity)
        // The result of this request is not checked here, and the copy below writes to filesDir.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                1
            )
        }

        findViewById<TextView>(R.id.title_mcpack_mod).text =
            McpackListActivity.selectedMcpackMod!!.z68pusd4
        findViewById<TextView>(R.id.desc_mcpack_mod).text =
            McpackListActivity.selectedMcpackMod!!.z68pusi1
        val likeCheck = findViewById<CheckBox>(R.id.isfavorite_mcpack)
        val likeCheckSharedCollapsar =
            getSharedPreferences("LikeHolder", MODE_PRIVATE)
        // Setting isChecked from code does not fire the click listener below, so restoring the box
        // writes nothing to preferences.
        likeCheck.isChecked = McpackListActivity.selectedMcpackMod!!.isFavorite
        // Чтение картинки
        val mcpackImage: ImageView = findViewById(R.id.image_mcpack)
        // The image name is looked up under the trump/ asset folder, and a missing file makes open
        // throw during onCreate.
        val bitmap = assets.open("trump/" + McpackListActivity.selectedMcpackMod!!.z68pusf2)
            .use { BitmapFactory.decodeStream(it) }
        mcpackImage.setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.back_image).setOnClickListener {
            onBackPressed()
        }
        findViewById<CheckBox>(R.id.isfavorite_mcpack).setOnClickListener {
            // commit() writes synchronously under the key z68pusWn, the same key LoadingActivity
            // reads when it rebuilds the list.
            likeCheckSharedCollapsar.edit()
                .putBoolean(
                    McpackListActivity.selectedMcpackMod!!.z68pusWn,
                    findViewById<CheckBox>(R.id.isfavorite_mcpack).isChecked
                )
                .commit()
            // Keeps the in-memory item in step with the stored flag without reloading the list.
            McpackListActivity.selectedMcpackMod?.isFavorite =
                findViewById<CheckBox>(R.id.isfavorite_mcpack).isChecked
        }
        findViewById<Button>(R.id.download_btn).setOnClickListener {
            // z68pust3 names both the asset under "trump/" and the copy in filesDir.
            mcpackMinecraft = File(filesDir, McpackListActivity.selectedMcpackMod!!.z68pust3)
            // For example, tap 1 starts the 2 s coroutine and returns. Tap 2, once the label reads
            // Install, takes the else branch, copies and launches. Tap 3 copies again, and
            // FileOutputStream overwrites the same file.
            if (!isFileLoaded) {
                CoroutineScope(Dispatchers.Main).launch {
                    findViewById<Button>(R.id.download_btn).text = "Downloading..."
                    // Blocks repeat taps during the delay, so a second coroutine cannot start.
                    findViewById<Button>(R.id.download_btn).isClickable = false
                    delay(2000)
                    findViewById<Button>(R.id.download_btn).text = "Install"
                    isFileLoaded = true
                    findViewById<Button>(R.id.download_btn).isClickable = true
                }
            } else {
                loadMcpackMinecraft(McpackListActivity.selectedMcpackMod!!.z68pust3)
            }
        }
    }


    /**
     * Below API 24 (N) a plain file URI is used. From N on, the file is exposed through
     * FileProvider under the authority shown, and getUriForFile only succeeds when that authority
     * matches a provider declared for the app.
     */
    private fun startMinecraftApplication() {
        var uri: Uri = Uri.fromFile(mcpackMinecraft)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                baseContext,
                "guns.collapsar.board.fileProvider",
                mcpackMinecraft!!
            )
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // The fallback below reuses this same intent, so it keeps NEW_TASK and the grant flags.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            // Указываем тип запускаемого приложения.
            intent.setDataAndType(uri, "com.mojang.minecraftpe")
            // Lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            // If no activity takes the view intent, the same intent is pointed at the game's store
            // page; setData clears the type set above.
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")
            startActivity(intent)
        }
    }

    /**
     * Copies trump/<name> from assets to mcpackMinecraft, then launches. If the asset is missing,
     * open throws before the inner try, so the outer catch swallows it and nothing is started. Any
     * exception from the launch itself is swallowed the same way.
     */
    fun loadMcpackMinecraft(mcpackNameAssets: String) {

        try {
            val inStream: InputStream =
                assets.open("trump/" + mcpackNameAssets)
            val outStream = FileOutputStream(mcpackMinecraft)
            val buffer = ByteArray(1024)
            var length: Int
            try {
                // read returns -1 at end of stream, which ends the loop. For example, a 2,500-byte
                // asset is written as 1024 + 1024 + 452 bytes.
                outStream.use { fileOutput ->
                    while (inStream.read(buffer).also { length = it } > 0) {
                        fileOutput.write(buffer, 0, length)
                    }
                }
            } finally {
                inStream.close()
                outStream.close()
                // Being in finally, the launch is attempted even when the copy throws.
                startMinecraftApplication()
            }
        } catch (e: Exception) {
        }
    }
}
