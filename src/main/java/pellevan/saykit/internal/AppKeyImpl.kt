/*
 * The app key that the host app declares in its manifest meta-data, as read with the SDK info.
 */
package pellevan.saykit.internal

class AppKeyImpl(val dependencies: ServiceLocator) {
    val value: String
        get() = dependencies.sdkInfo.appKey
}
