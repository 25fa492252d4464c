/*
 * Ten villager roles as plain constants with no data or behaviour.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public enum VillagerRole {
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
