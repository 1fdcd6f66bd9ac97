package media

/**
 * Receives one audio level in decibels per channel.
 */
interface DecibelListener {
    fun onDecibels(values: Array<Double>)
}
