package se.torrorex.karta

import android.content.DialogInterface
import se.torrorex.karta.geo.EastNorth
import se.torrorex.karta.geo.Waypoint

class CrossDialogClick(val crosses: MutableList<Waypoint>, val activity: MainActivity, val crossPoints: MutableList<EastNorth>, val upks: MutableList<Waypoint>, val index: Int, val point: EastNorth, val outside: Boolean, val label: String) : DialogInterface.OnClickListener {
    /**
     * Passes the captured values, the dialog and the button index on to handleCrossClick.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.handleCrossClick(crosses, activity, crossPoints, upks, index, point, outside, label, dialog, which)
    }
}
