package com.jaltevia.customs.fbxmoffler.animation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-safe equivalent of {@link PlayerStateDetector}: inspects an arbitrary
 * {@link LivingEntity} and determines which {@link AnimationState} should be
 * active. Safe to call on the server — it never touches anything
 * {@code net.minecraft.client.*}.
 *
 * <ul>
 *   <li>Null entity → {@link AnimationState#IDLE}</li>
 *   <li>Dying / dead → {@link AnimationState#DYING}</li>
 *   <li>Sleeping → {@link AnimationState#SLEEPING}</li>
 *   <li>Swimming flag set → {@link AnimationState#SWIMMING}/{@link AnimationState#SWIMMING_IDLE}</li>
 *   <li>In water, swimming flag not set → {@link AnimationState#IN_WATER}</li>
 *   <li>Climbing → {@link AnimationState#CLIMBING}</li>
 *   <li>Passenger → {@link AnimationState#RIDING}</li>
 *   <li>Airborne + Y-velocity &gt; 0.01 → {@link AnimationState#JUMPING}</li>
 *   <li>Airborne + Y-velocity &lt; {@code FALL_THRESHOLD} → {@link AnimationState#FALLING}</li>
 *   <li>Airborne otherwise → {@link AnimationState#JUMPING} (peak-of-arc edge case)</li>
 *   <li>Grounded + sneaking + moving → {@link AnimationState#SNEAKING_WALKING}; sneaking + idle → {@link AnimationState#SNEAKING}</li>
 *   <li>Grounded + sprinting + moving → {@link AnimationState#SPRINTING}</li>
 *   <li>Grounded + moving → {@link AnimationState#WALKING}</li>
 *   <li>Grounded + not moving → {@link AnimationState#IDLE}</li>
 * </ul>
 */
public final class EntityStateDetector {

    /** Thresholds match {@link PlayerStateDetector} so the two detectors stay in sync. */
    private static final double MOVE_THRESHOLD = 0.05;
    /**
     * Airborne vertical speed must drop below this to count as falling; the upward cut-off is
     * 0.01.
     */
    private static final double FALL_THRESHOLD = -0.05;

    private EntityStateDetector() {}

    public static AnimationState detect(LivingEntity entity) {
        return detectMainState(entity);
    }

    /**
     * Never returns FLYING or ELYTRA_FLYING; the branch order below sets the priority.
     */
    public static AnimationState detectMainState(LivingEntity entity) {
        if (entity == null) return AnimationState.IDLE;
        // Dead/dying overrides everything — a dying entity may still be mid-jump.
        if (entity.isDeadOrDying() || entity.getHealth() <= 0.0f) {
            return AnimationState.DYING;
        }
        if (entity.isSleeping()) {
            return AnimationState.SLEEPING;
        }
        // MC sets isSwimming() while the swim cycle is active, so we read that
        // to split SWIMMING vs IN_WATER.
        if (entity.isSwimming()) {
            var vel = entity.getDeltaMovement();
            // Vertical motion counts here, unlike on the ground. Velocity (0.03, 0.04, 0.03) has
            // horizontal speed of about 0.042 and |y| = 0.04, both at most 0.05, so it gives
            // SWIMMING_IDLE.
            boolean movingInWater = horizontalSpeed(vel) > MOVE_THRESHOLD
                || Math.abs(vel.y) > MOVE_THRESHOLD;
            return movingInWater ? AnimationState.SWIMMING : AnimationState.SWIMMING_IDLE;
        }
        // Reached only without the swim flag, so any water contact gives IN_WATER ahead of
        // climbing and riding.
        if (entity.isUnderWater() || entity.isInWater()) {
            return AnimationState.IN_WATER;
        }
        // Climbing before riding.
        if (entity.onClimbable()) {
            // A passenger on a climbable block reports CLIMBING.
            return AnimationState.CLIMBING;
        }
        if (entity.isPassenger()) {
            return AnimationState.RIDING;
        }

        var vel = entity.getDeltaMovement();
        boolean onGround = entity.onGround();
        boolean moving = horizontalSpeed(vel) > MOVE_THRESHOLD;
        boolean sneaking = entity.isShiftKeyDown();
        boolean sprinting = entity.isSprinting();

        if (!onGround) {
            // Between -0.05 and 0.01 the result is still JUMPING. For example, y = -0.03 gives
            // JUMPING and y = -0.08 gives FALLING.
            if (vel.y > 0.01) return AnimationState.JUMPING;
            if (vel.y < FALL_THRESHOLD) return AnimationState.FALLING;
            // Peak of arc — small vertical velocity either way is still "jumping" from the pose's POV.
            return AnimationState.JUMPING;
        }
        // Sneaking is tested before sprinting, so sneak plus sprint yields a sneak state.
        if (sneaking) {
            return moving ? AnimationState.SNEAKING_WALKING : AnimationState.SNEAKING;
        }
        // Sprinting with no horizontal motion falls through to IDLE.
        if (sprinting && moving) {
            return AnimationState.SPRINTING;
        }
        if (moving) {
            return AnimationState.WALKING;
        }
        return AnimationState.IDLE;
    }

    /**
     * Returns any additive states ({@link AnimationState#USING_ITEM},
     * {@link AnimationState#ATTACKING}) meant to overlay the main state.
     * Same rules as {@link PlayerStateDetector#detectAdditiveStates}.
     */
    public static List<AnimationState> detectAdditiveStates(LivingEntity entity) {
        // Capacity 2 matches the most overlays this can add. A new list is returned each call,
        // empty for null or dead entities.
        List<AnimationState> out = new ArrayList<>(2);
        if (entity == null) return out;
        if (entity.isDeadOrDying() || entity.getHealth() <= 0.0f) return out;
        if (entity.isUsingItem()) out.add(AnimationState.USING_ITEM);
        // Any non-zero swing progress at partial tick 1.0 counts as attacking.
        if (entity.getAttackAnim(1.0f) > 0.0f) out.add(AnimationState.ATTACKING);
        return out;
    }

    private static double horizontalSpeed(Vec3 vel) {
        // Vertical velocity is ignored; (0.03, 0, 0.04) gives exactly 0.05, which is not above
        // MOVE_THRESHOLD.
        return Math.sqrt(vel.x * vel.x + vel.z * vel.z);
    }
}
