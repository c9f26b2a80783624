package se.torrorex.karta

import android.content.DialogInterface
import se.torrorex.karta.geo.EastNorth

class ExternalLambda35(val firstList: List<*>, val activity: MainActivity, val secondList: List<*>, val thirdList: List<*>, val index: Int, val point: EastNorth, val flag: Boolean, val text: String) : DialogInterface.OnClickListener {
    /**
     * Passes the captured values, the dialog and the button index on to handleClick35.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.handleClick35(firstList, activity, secondList, thirdList, index, point, flag, text, dialog, which)
    }
}
