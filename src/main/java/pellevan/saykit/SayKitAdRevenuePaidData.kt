package pellevan.saykit

/**
 * The revenue that mediation reports paid for one ad impression.
 */
data class SayKitAdRevenuePaidData(
    val revenue: Double,
    val adUnitId: String,
    val networkPlacement: String?,
)
