package se.torrorex.karta

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.Toast
import kotlin.math.abs

/** Kompass ur rotationsvektorsensorn; en lyssnare åt gången. */
class Compass(private val context: Context) : SensorEventListener {

    /** Magnetisk riktning [azimuth] i grader, och om telefonen hålls plant. */
    class Reading(val azimuth: Double, val flat: Boolean)

    private val sensors = context.getSystemService(SensorManager::class.java)
    private var listener: ((Reading) -> Unit)? = null

    /** Startar (eller byter lyssnare); utan sensor visas en toast och false ges. */
    fun start(listener: (Reading) -> Unit): Boolean {
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor == null) {
            Toast.makeText(context, R.string.sight_no_compass, Toast.LENGTH_SHORT).show()
            return false
        }
        if (this.listener == null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        this.listener = listener
        return true
    }

    fun stop() {
        sensors.unregisterListener(this)
        listener = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        // Azimut, lutning framåt (pitch) och åt sidan (roll), i radianer.
        val o = SensorManager.getOrientation(rotation, FloatArray(3))
        val flat = abs(Math.toDegrees(o[1].toDouble())) < FLAT_DEG && abs(Math.toDegrees(o[2].toDouble())) < FLAT_DEG
        listener?.invoke(Reading(Math.toDegrees(o[0].toDouble()), flat))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        /** Största lutning i grader som räknas som plant. */
        const val FLAT_DEG = 25.0
    }
}
