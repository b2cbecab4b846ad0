package com.dorverio.app.data

/**
 * Prices are per 1000 units: at rate 2.5, estimatedPrice(1500) gives 3.75. At rate 1.234, 1000
 * units is 123.4 hundredths, which rounds to 1.23. Math.rint sends exact halves to the even
 * hundredth.
 */
data class Service(
    val id: Int,
    val name: String,
    val category: String,
    /** Cost per 1000 units. */
    val rate: Double,
    val min: Int,
    val max: Int,
    val platform: String = "",
    val description: String = "",
    val deliveryTime: String = "",
    /** Price per 1000 units in Kenyan Shillings; 0.0 when not provided. */
    val rateKes: Double = 0.0
) {
    /** Alias that resolves to the same value as [rate]. */
    val rateUsd: Double get() = rate

    // Estimated charge for a given quantity from the per-1000 rate,
    // rounded to the nearest hundredth.
    fun estimatedPrice(quantity: Int): Double =
        Math.rint(rate * quantity / 1000.0 * 100.0) / 100.0

    companion object {
        /** The fixed set of social platforms. */
        val PLATFORMS = listOf(
            "Instagram", "TikTok", "YouTube", "Facebook",
            "X", "Telegram", "Spotify", "LinkedIn"
        )
    }
}
