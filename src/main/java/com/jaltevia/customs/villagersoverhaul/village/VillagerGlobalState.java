package com.jaltevia.customs.villagersoverhaul.village;

/**
 * Global villager states independent of narrow suffix semantics.
 */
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
