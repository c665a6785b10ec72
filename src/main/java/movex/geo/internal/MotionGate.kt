package movex.geo.internal

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight "are we moving?" gate backed by Google's
 * ActivityRecognitionClient.
 *
 * Activity updates are delivered through an explicit
 * BroadcastReceiver registered for the update intent.
 */
internal class MotionGate(private val context: Context) {
    /**
     * Starts as UNKNOWN, so isMoving() reports false until the first update arrives.
     */
    private val state = MutableStateFlow(DetectedActivity.UNKNOWN)
    val signal: StateFlow<Int> = state.asStateFlow()

    /**
     * Confidence-aware variant of [signal]. Emits a (kind, confidence)
     * pair on every change.
     */
    private val stateWithConf =
        MutableStateFlow(DetectedActivityKind.UNKNOWN to 0)
    val signalWithConfidence: StateFlow<Pair<DetectedActivityKind, Int>> =
        stateWithConf.asStateFlow()

    // FLAG_MUTABLE because ActivityRecognitionClient adds the
    // ActivityRecognitionResult payload to the Intent extras on delivery.
    private val pendingIntentFlags =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

    /**
     * Built once and reused, so stop() removes updates with the same PendingIntent that start()
     * requested them with.
     */
    private val pendingIntent: PendingIntent by lazy {
        // MotionReceiver is registered at runtime, so the intent names the package, not the class.
        val intent = Intent(ACTION).setPackage(context.packageName)
        PendingIntent.getBroadcast(context, REQUEST_CODE, intent, pendingIntentFlags)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Register the process-global receiver before requesting updates.
        val filter = IntentFilter(ACTION)
        // On Tiramisu and later the platform overload takes the export flag directly; older
        // releases go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                MotionReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        } else {
            ContextCompat.registerReceiver(
                context,
                MotionReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        ActivityRecognition.getClient(context).requestActivityUpdates(
            SAMPLE_INTERVAL_MS,
            pendingIntent,
        )
    }

    fun stop() {
        // Each step is wrapped separately, so one failure doesn't skip the other and stop()
        // tolerates running without a prior start(), where unregisterReceiver would throw.
        runCatching {
            ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent)
        }
        runCatching {
            context.unregisterReceiver(MotionReceiver)
        }
    }

    /** Returns true unless the latest known activity is still, unknown or tilting. */
    fun isMoving(): Boolean = when (state.value) {
        DetectedActivity.STILL,
        DetectedActivity.UNKNOWN,
        DetectedActivity.TILTING,
        -> false
        else -> true
    }

    /**
     * Confidence is clamped to 0..100, e.g. 140 becomes 100 and -3 becomes 0; signal keeps the raw
     * activity code.
     */
    internal fun update(activity: Int, confidence: Int = 0) {
        state.value = activity
        stateWithConf.value =
            activity.toDetectedActivityKind() to confidence.coerceIn(0, 100)
    }

    companion object {
        private const val ACTION = "movex.geo.ACTIVITY_UPDATE"
        private const val REQUEST_CODE = -837943295
        private const val SAMPLE_INTERVAL_MS = 30_000L
    }
}
