package com.game;

/**
 * Per-level and per-club tables. DOOR_DATA holds four ints per global level (gate x, gate y,
 * door icon position along the wall, wall edge 0 top / 1 left); NIGHT_TIMINGS three per club
 * (clock at opening and length of the night, in 1/14 s of game time, 50400 an hour; seconds of
 * real time a night lasts); TILE_IMAGE_IDS and MARKER_IMAGE_IDS the record ids of the tile and
 * wall marker strips in the club's resource file.
 */
final class DataTables {
    static final int[] DOOR_DATA = {
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,  0, 5, 5, 1,
        0, 5, 5, 1
    };
    static final int[] NIGHT_TIMINGS = {
        1108800, 403200, 150,
        1108800, 403200, 160,
        1108800, 403200, 180,
        1108800, 403200, 180,
        1108800, 403200, 200
    };
    static final int[] TILE_IMAGE_IDS = {44, 54, 64, 74, 86};
    static final int[] MARKER_IMAGE_IDS = {45, 55, 65, 75, 87};
}
