package media

/**
 * The number with the given count of decimals: 1.2345.format(2) gives "1.23".
 */
fun Double.format(digits: Int): String = String.format("%.${digits}f", this)
