package jf

object AccuracyConverter {
    /** The server's accuracy level: 0 up to 20 m, 1 up to 100 m, 2 up to 1000 m, 3 beyond. */
    @JvmStatic
    fun convert(metres: Int): Int = intArrayOf(20, 100, 1000).count { metres > it }
}
