/*
 * Ten village personality traits, declared as plain constants with no data or behaviour.
 */
package com.jaltevia.customs.villagersoverhaul.village;

public enum VillagePersonalityTrait {
    PRUDENT,
    COURAGEOUS,
    HARDWORKING,
    SLOW,
    GENEROUS,
    OPPORTUNISTIC,
    RESILIENT,
    FRAGILE,
    DISCIPLINED,
    PANIC_PRONE
}
