package movex.geo

/** Routes OS geofence transitions (transition type, fence ids) to [MovexGeo.onOsGeofenceTransition]. */
private fun startTrackingGeofenceHandler3(): (Int, List<String>) -> Unit = MovexGeo::onOsGeofenceTransition
