// The start of the app and of the device library's example: "app STEPS|-" runs MainActivity under
// Robolectric through AppDriver; "example API EMAIL PASSWORD" runs ru.privador.example.DeviceExample.
package ru.privador.stubs

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val test = when (args.firstOrNull()) {
            "app" -> AppDriver::class.java
            "example" -> Class.forName("ru.privador.example.DeviceExample")
            else -> {
                System.err.println("usage: stubs/run app STEPS|- | example API EMAIL PASSWORD | server PORT [BROKER]")
                exitProcess(2)
            }
        }
        System.setProperty("privador.args", args.drop(1).joinToString(" "))
        val result = JUnitCore.runClasses(test)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
