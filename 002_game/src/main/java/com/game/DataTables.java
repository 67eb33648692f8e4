package com.game;

/**
 * Per-level and per-club tables. PIECE_DATA holds four ints per global level (gate x, gate y,
 * door icon position, wall edge); LEVEL_POINTERS_C three per club (start clock, day length,
 * ticks per step); LEVEL_POINTERS_E and LEVEL_POINTERS_F the record ids of the tile and wall
 * marker strips in the club's resource file.
 */
final class DataTables {
    static final int[] PIECE_DATA = new int[84];
    static final int[] LEVEL_POINTERS_C = new int[15];
    static final int[] LEVEL_POINTERS_E = new int[5];
    static final int[] LEVEL_POINTERS_F = new int[5];
}
