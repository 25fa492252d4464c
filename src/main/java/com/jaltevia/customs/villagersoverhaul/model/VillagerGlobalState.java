/*
 * Fourteen activity states a villager can be in, as plain constants without data.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public enum VillagerGlobalState {
    IDLE,
    WORKING,
    EATING,
    SLEEPING,
    PATROLLING,
    REPAIRING,
    FLEEING,
    DEFENDING,
    GATHERING,
    CARRYING_SUPPLIES,
    ALERT,
    SEEKING_SHELTER,
    HELPING_WOUNDED,
    REBUILDING
}
