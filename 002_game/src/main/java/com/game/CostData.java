package com.game;

/**
 * Prices and amounts. costs[0..4] is the price of each club, costs[5..14] the money a guest
 * outcome or a placed piece is worth; bonusCosts is the credit for the club left behind;
 * maxValues caps each club's balance and is the divisor of its percentages.
 */
final class CostData {
    static final int[] costs = new int[15];
    static final int[] bonusCosts = new int[5];
    static final int[] maxValues = new int[5];
}
