package com.game;

/**
 * Prices and amounts. costs[0..4] is the price of each club (club 0 is owned from the start);
 * costs[5..12] the reputation a leaving guest adds, by morale band (above 79, 60..79, below 20,
 * 20..39; a VIP guest uses the odd index above each); costs[13] and costs[14] the reputation a
 * broken bottle and a fight or cloakroom row cost. handoverBonuses is the money paid for the club
 * left behind; maxReputation caps the reputation (GameState.reputation) in each club and is the
 * divisor of its percentages.
 */
final class CostData {
    static final int[] costs = {1000, 3000, 8000, 20000, 40000, 8, 15, 3, 5, -10, -20, -4, -8, -2, -3};
    static final int[] handoverBonuses = {500, 1500, 4000, 10000, 20000};
    static final int[] maxReputation = {1000, 1000, 1000, 1000, 1000};
}
