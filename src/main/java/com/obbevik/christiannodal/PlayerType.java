/*
 * Names the single way audio is played: streaming.
 */
package com.obbevik.christiannodal;

/**
 * How audio is played. STREAM plays tracks from their source as they arrive.
 */
public enum PlayerType {
    STREAM
}
