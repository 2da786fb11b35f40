package com.welralor.ads

/**
 * The in-app ad formats. One ad in the shared pool can declare several of them; the client
 * filters the pool per format it needs.
 */
enum class AdFormat(internal val wire: String) {
    /**
     * Wire values should stay unique, because fromWire returns the first entry that matches.
     */
    SLOT("slot"),
    FULLSCREEN("fullscreen"),
    REWARDED("rewarded"),
    ;

    companion object {
        /** Looks up a format by its wire value. Unknown → null. */
        fun fromWire(value: String): AdFormat? = entries.firstOrNull { it.wire == value }
    }
}
