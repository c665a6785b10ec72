package movex.geo

/** Single-shot trackOnce that suppresses errors, run on an OS geofence transition. */
internal suspend fun trackOnceQuietly() {
    // Any failure from trackOnce is dropped, so the transition path never sees it.
    runCatching { MovexGeo.trackOnce() }
}
