package com.welralor.ads

/** The asset kind of a creative: an image or a video. */
enum class CreativeKind {
    /**
     * Declaration order fixes ordinal(), so reordering changes every ordinal.
     */
    IMAGE,
    VIDEO,
}
