package se.torrorex.karta

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host here: `mvn -B test -Dtest=Start -Dkarta.files=DIR`
 * copies DIR's maps/ and elevation/ into the app (or writes a sample map), starts MainActivity,
 * prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val dir = System.getProperty("karta.files")
        if (dir.isNullOrEmpty()) TestFiles.mbtiles("exempel.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        else for (sub in listOf("maps", "elevation")) {
            File(dir, sub).takeIf { it.isDirectory }?.copyRecursively(File(TestFiles.filesDir, sub))
        }
        val activity = TestFiles.start()
        val root = activity.window.decorView
        TestFiles.map(activity).style?.let { println("== Rutnät: ${TestFiles.features(activity, GridLayer.LINES).size} linjer") }
        println("== Skärmen"); texts(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== Dialog"); texts(it.window!!.decorView) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/screen.png")
    }

    private fun texts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
