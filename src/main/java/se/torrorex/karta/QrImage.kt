/*
 * Encodes text as a QR bit matrix with ZXing and copies it into a black-on-white ARGB bitmap.
 */
package se.torrorex.karta

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Render [text] as a QR-code bitmap (error correction level M, margin 2), [size] px square. */
fun qrBitmap(text: String, size: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 2,
    )
    // Everything below reads the size from the matrix's own width and height, not from size.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(m.width * m.height)
    // The pixels are laid out row by row: i % width gives the column and i / width the row, so
    // with width 100, i = 205 maps to (5, 2).
    for (i in pixels.indices) pixels[i] = if (m.get(i % m.width, i / m.width)) Color.BLACK else Color.WHITE
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}
