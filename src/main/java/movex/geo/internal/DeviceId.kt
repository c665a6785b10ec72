package movex.geo.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Устойчивый идентификатор устройства.
 *
 * Источник (в порядке escalating):
 *   1. AppSet Id (`AppSet.getClient`) — per-app идентификатор.
 *   2. `Settings.Secure.ANDROID_ID` — SSAID, если AppSet недоступен.
 *   3. Свежий UUID — крайний fallback.
 *
 * Результат кэшируется в EncryptedSharedPreferences — чтобы при смене
 * стратегии (AppSet ↔ SSAID) мы не получили бы разных значений между запусками.
 */
internal object DeviceId {
  private const val FILE = "movex_geo_secure"
  private const val KEY = "device_id"

  /** Таймаут ожидания Task<AppSetIdInfo>. */
  private const val APPSET_TIMEOUT_MS = 300L

  /**
   * SSAID-значения, которые не считаются уникальным идентификатором.
   */
  private val BLOCKED_SSAIDS = setOf(
    "9774d56d682e549c",
    "0000000000000000",
  )

  fun getOrCreate(context: Context): String {
    val prefs = openPrefs(context)
    // A stored id wins over every source, so later AppSet or SSAID results never change an id
    // already saved.
    prefs.getString(KEY, null)?.let { return it }
    val fresh = resolveFreshId(context)
    // commit writes synchronously, so the id is on disk before it is returned.
    prefs.edit().putString(KEY, fresh).commit()
    return fresh
  }

  /**
   * The prefix records the source: as_ for AppSet, ss_ for SSAID, mx_ for a random UUID.
   */
  private fun resolveFreshId(context: Context): String {
    // 1) AppSet Id.
    appSetId(context)?.let { return "as_$it" }
    // 2) SSAID — fallback, когда AppSet недоступен.
    ssaid(context)?.let { return "ss_$it" }
    // 3) Свежий UUID.
    return "mx_${UUID.randomUUID()}"
  }

  /**
   * Синхронное чтение AppSet id через Task `getAppSetIdInfo()`.
   * Task должен завершиться в пределах [APPSET_TIMEOUT_MS], иначе fallback на
   * SSAID.
   */
  private fun appSetId(context: Context): String? = runCatching {
    // Blocks the caller for up to 300 ms; a timeout or any failure, including Tasks.await being
    // called on the main thread, becomes null.
    val info: AppSetIdInfo? = Tasks.await(AppSet.getClient(context).appSetIdInfo, APPSET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    info?.id?.takeIf { it.isNotBlank() }
  }.getOrNull()

  /**
   * `Settings.Secure.ANDROID_ID`, кроме пустых и заблокированных значений.
   */
  @SuppressLint("HardwareIds")
  private fun ssaid(context: Context): String? = runCatching {
    val raw = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    raw?.takeIf { it.isNotBlank() && it !in BLOCKED_SSAIDS }
  }.getOrNull()

  /**
   * If encrypted storage cannot be opened, a separate plain file is used, so an id saved in the
   * other file is not seen and a new one is resolved.
   */
  private fun openPrefs(context: Context): SharedPreferences = try {
    val master = MasterKey.Builder(context)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()
    EncryptedSharedPreferences.create(
      context,
      FILE,
      master,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  } catch (_: Throwable) {
    // Шифрованное хранилище недоступно — fallback на plain prefs.
    context.getSharedPreferences("${FILE}_unencrypted", Context.MODE_PRIVATE)
  }
}
