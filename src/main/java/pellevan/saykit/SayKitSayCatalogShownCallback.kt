package pellevan.saykit

/**
 * Told whether the catalogue was shown.
 */
fun interface SayKitSayCatalogShownCallback {
    fun onShown(shown: Boolean)
}
