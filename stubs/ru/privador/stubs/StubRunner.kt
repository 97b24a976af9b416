// Robolectric's runner with the Android keystore stand-in installed before the Application is created;
// the start (AppDriver, the device library's example) and the tests run through it.
package ru.privador.stubs

import org.robolectric.RobolectricTestRunner

class StubRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStub.install()
    }
}
