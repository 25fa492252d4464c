/*
 * Eleven fixed village role constants with NONE first; declaration order sets each ordinal.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * Baseline village role identifiers.
 */
public enum VillageRole {
    NONE,
    FARMER,
    BLACKSMITH,
    LIBRARIAN,
    HEALER,
    LUMBERJACK,
    LIGHT_MINER,
    LOGISTICIAN,
    GUARD,
    BUILDER,
    SCOUT
}
