package movex.geo.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult

/**
 * Receives broadcasts from the GMS Activity Recognition client.
 *
 * Two jobs in one: (1) route the fresh activity into the live [MotionGate]
 * (if one is set); (2) persist the same (type, confidence) to Settings so
 * it is still available when no gate is live.
 */
internal object MotionReceiver : BroadcastReceiver() {
    /** The live motion gate, or null when none is set. */
    @Volatile var current: MotionGate? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without a recognition result are dropped before any extraction or persistence.
        if (!ActivityRecognitionResult.hasResult(intent)) return
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val top = result.mostProbableActivity
        // The live gate is fed before the Settings write, so an exception from update would skip
        // persisting.
        current?.update(top.type, top.confidence)
        // Failures while persisting are swallowed.
        runCatching { Settings.setLatestActivity(context.applicationContext, top.type, top.confidence) }
    }
}
