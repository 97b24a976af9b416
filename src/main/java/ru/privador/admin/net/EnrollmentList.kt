/*
 * Serializable wrapper for a list of enrollments; a missing field decodes as an empty list.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentList(val enrollments: List<AdminEnrollment> = emptyList())
