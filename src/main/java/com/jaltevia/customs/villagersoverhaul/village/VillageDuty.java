/*
 * Lists the seven kinds of duty a villager can be assigned within a village.
 */
package com.jaltevia.customs.villagersoverhaul.village;

public enum VillageDuty {
    AGRICULTURE,
    LOGISTICS,
    DEFENSE,
    REPAIR,
    MEDICAL,
    SCOUTING,
    CIVIL_SUPPORT
}
