/*
 * Holds one blocked flag for each of the eight ways out of a cell; a flag can be set but never
 * cleared.
 */
package com.ixvolin.model;

/**
 * The eight directions of one grid cell; a set flag means the way to that neighbour is blocked.
 */
public class DirectionFlags {

    private final boolean[] blocked = new boolean[8];

    public boolean isSet(int direction) {
        return blocked[direction];
    }

    public void set(int direction) {
        blocked[direction] = true;
    }
}
