/*
 * Ten personality traits as plain constants with no data or behaviour.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public enum PersonalityTrait {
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
