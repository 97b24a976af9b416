package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Итог выполнения команды на устройстве; строки SerialName — значения на проводе.
 */
@Serializable
enum class AckStatus {
    @SerialName("done") DONE,
    @SerialName("failed") FAILED,
}
