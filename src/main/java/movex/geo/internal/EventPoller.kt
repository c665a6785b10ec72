package movex.geo.internal

import android.util.Log
import kotlinx.coroutines.delay
import movex.geo.MovexGeoEvent

/**
 * Поллер событий. Доставляет события в sink, дедуплицируя по event_id.
 *
 * Контракт ретраев: при ошибке тик просто повторяется после паузы.
 */
internal class EventPoller(
  private val api: ApiClient,
  private val intervalMs: Long = 5_000L,
) {

  /**
   * Цикл опроса. Возвращает управление только при отмене корутины.
   */
  suspend fun run(onEvent: (MovexGeoEvent) -> Unit) {
    var cursor: String? = null
    // dedup по event_id хранит set уже увиденных ids; после 1000 ids
    // оставляем 500, чтобы set не рос бесконечно.
    val seen = LinkedHashSet<String>()
    while (true) {
      try {
        // Up to 50 events per request; the first tick sends since = null.
        val page = api.events(since = cursor, limit = 50)
        // Идём с конца списка, чтобы отдать события хронологически и сдвинуть
        // cursor на самое свежее.
        for (ev in page.events.asReversed()) {
          if (seen.add(ev.eventId)) {
            onEvent(ev)
            // cursor moves only on events not seen before, so a repeated page leaves it in place.
            cursor = ev.tsEvent
          }
        }
        if (seen.size > 1000) {
          val cropped = seen.toList().takeLast(500)
          seen.clear()
          seen.addAll(cropped)
        }
      } catch (t: Throwable) {
        Log.w("MovexGeo.EventPoller", "tick error (will retry): ${t.message}")
        // Ретрай после паузы.
      }
      // The pause follows every tick, whether it succeeded or failed.
      delay(intervalMs)
    }
  }
}
