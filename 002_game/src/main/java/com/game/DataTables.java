package com.game;

/**
 * Per-level and per-club tables. PIECE_DATA holds four ints per global level (gate x, gate y,
 * door icon position along the wall, wall edge 0 top / 1 left); LEVEL_POINTERS_C three per club
 * (clock at opening and length of the night, in 1/14 s of game time, 50400 an hour; seconds of
 * real time a night lasts); LEVEL_POINTERS_E and LEVEL_POINTERS_F the record ids of the tile and
 * wall marker strips in the club's resource file.
 */
final class DataTables {
    static final int[] PIECE_DATA = {
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1
    };
    static final int[] LEVEL_POINTERS_C = {
        1108800, 403200, 150,
        1108800, 403200, 160,
        1108800, 403200, 180,
        1108800, 403200, 180,
        1108800, 403200, 200
    };
    static final int[] LEVEL_POINTERS_E = {44, 54, 64, 74, 86};
    static final int[] LEVEL_POINTERS_F = {45, 55, 65, 75, 87};
}
