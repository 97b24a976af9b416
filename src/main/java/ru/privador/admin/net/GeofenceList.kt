/*
 * Serializable wrapper for a list of geofences, defaulting to empty when the field is absent.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class GeofenceList(val geofences: List<AdminGeofence> = emptyList())
