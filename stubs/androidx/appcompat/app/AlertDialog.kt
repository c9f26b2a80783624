// Stand-in for AppCompat's AlertDialog (an AAR whose resources Debian's aapt can't link, see
// README): the platform dialog, with a Builder that records what the app sets and applies it in
// create(). Only what Karta calls.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

open class AlertDialog(context: Context) : android.app.AlertDialog(context) {

    open class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var view: View? = null
        private val buttons = ArrayList<Triple<Int, CharSequence, DialogInterface.OnClickListener?>>()

        fun setTitle(titleId: Int) = apply { title = context.getText(titleId) }
        fun setMessage(text: CharSequence?) = apply { message = text }
        fun setMessage(messageId: Int) = setMessage(context.getText(messageId))
        fun setView(v: View?) = apply { view = v }
        fun setPositiveButton(textId: Int, l: DialogInterface.OnClickListener?) = button(BUTTON_POSITIVE, textId, l)
        fun setNeutralButton(textId: Int, l: DialogInterface.OnClickListener?) = button(BUTTON_NEUTRAL, textId, l)
        fun setNegativeButton(textId: Int, l: DialogInterface.OnClickListener?) = button(BUTTON_NEGATIVE, textId, l)

        private fun button(which: Int, textId: Int, l: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(which, context.getText(textId), l) }

        open fun create(): AlertDialog = AlertDialog(context).apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            view?.let { setView(it) }
            for ((which, text, l) in buttons) setButton(which, text, l)
        }

        fun show(): AlertDialog = create().apply { show() }
    }
}
