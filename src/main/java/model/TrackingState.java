/*
 * The ordinal travels in the broadcasts, so reordering the constants changes what a received
 * number means.
 */
package model;

/**
 * The recording state. MapActivity.setState reads the order: IDLE, TRACKING, PAUSED.
 */
public enum TrackingState {
    IDLE, TRACKING, PAUSED
}
