/*
 * Lists the five device states; kotlinx serialization encodes enum constants by name.
 */
package ru.privador.admin.net

enum class DeviceStatus {
    ACTIVE, LOST, WIPED, RETIRED, OTHER,
}
