package movex.geo.internal

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/**
 * Thin wrapper over `Sensor.TYPE_SIGNIFICANT_MOTION`. Fires once on any
 * significant motion; the trigger is one-shot, so the consumer's callback
 * is responsible for re-arming if needed.
 *
 * Not every device has this sensor. [isAvailable] reports whether it exists;
 * [arm] returns `false` on unavailability instead of throwing.
 *
 * Thread safety: arm/disarm are safe to call from any thread, but the
 * TriggerEventListener callback fires on the `SensorManager` dispatch
 * thread — the consumer's callback must dispatch back to its caller's
 * target thread if needed.
 */
internal class SignificantMotionWatcher(context: Context) {

    /**
     * A missing service, or one not castable to SensorManager, becomes null here, so construction
     * never throws and isAvailable reports false.
     */
    private val sensorManager: SensorManager? =
        runCatching {
            context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        }.getOrNull()

    private val sensor: Sensor? = runCatching {
        sensorManager?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
    }.getOrNull()

    // Active trigger listener, if any. Retained so cancel/disarm can target
    // the exact listener instance registered with the SensorManager.
    private val armed = AtomicReference<TriggerEventListener?>(null)

    val isAvailable: Boolean
        get() = sensor != null

    /**
     * Arm the sensor. The trigger is one-shot.
     * The [onTrigger] callback fires on SensorManager's dispatch thread.
     * Returns `true` if the sensor was successfully registered, `false` on
     * unavailability or registration failure.
     */
    fun arm(onTrigger: () -> Unit): Boolean {
        val mgr = sensorManager
        val s = sensor
        if (mgr == null || s == null) {
            Log.i(TAG, "arm: TYPE_SIGNIFICANT_MOTION unavailable on this device — no-op")
            return false
        }
        // Defensive: clear any previous arm before re-registering. Failures
        // while cancelling are ignored.
        armed.getAndSet(null)?.let { prev ->
            runCatching { mgr.cancelTriggerSensor(prev, s) }
        }

        val listener = object : TriggerEventListener() {
            override fun onTrigger(event: TriggerEvent?) {
                // One-shot: clear our reference so a subsequent arm() does
                // not try to cancel this already-fired listener.
                armed.compareAndSet(this, null)
                // Callback exceptions are logged and not rethrown on the sensor dispatch thread.
                runCatching { onTrigger() }
                    .onFailure { Log.w(TAG, "onTrigger listener threw", it) }
            }
        }
        // A thrown exception is treated the same as a false return: arm() reports failure and
        // nothing is recorded.
        val accepted = runCatching {
            mgr.requestTriggerSensor(listener, s)
        }
            .onFailure { Log.w(TAG, "requestTriggerSensor failed", it) }
            .getOrDefault(false)
        if (accepted) {
            // Recorded only after acceptance, so disarm() never cancels a listener that was not
            // registered.
            armed.set(listener)
            Log.i(TAG, "arm: TYPE_SIGNIFICANT_MOTION armed")
        } else {
            Log.w(TAG, "arm: requestTriggerSensor returned false")
        }
        return accepted
    }

    /**
     * Cancel any active arm. Safe no-op when nothing is armed or when the
     * sensor is unavailable.
     */
    fun disarm() {
        val mgr = sensorManager ?: return
        val s = sensor ?: return
        // getAndSet(null) means that if disarm() is called twice, or races with onTrigger, the
        // listener is cancelled at most once.
        val listener = armed.getAndSet(null) ?: return
        runCatching { mgr.cancelTriggerSensor(listener, s) }
        Log.i(TAG, "disarm: TYPE_SIGNIFICANT_MOTION disarmed")
    }

    private companion object {
        const val TAG = "MovexGeoSigMotion"
    }
}
