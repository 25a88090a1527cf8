package com.garvatec.android;

/**
 * Enum representing the two modes of orientation.
 */
public enum OrientationMode {
    /**
     * Declaration order sets each constant's ordinal(), so reordering changes it.
     */
    COMPASS,
    THREE_AXIS
}
