package pellevan.saykit.internal

/**
 * The device's memory in MiB.
 */
class MemoryInfoImpl(val dependencies: ServiceLocator) {
    fun freeMemory(): Int = (dependencies.systemInfo.calculateRam().available / 1048576).toInt()
}
