package com.jaltevia.customs.fbxmoffler.animation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side utility: inspects an {@link AbstractClientPlayer} and determines
 * which {@link AnimationState} should currently be active.
 *
 * <p>Priority order (highest to lowest):
 * <ol>
 *   <li>Dying / dead</li>
 *   <li>Sleeping</li>
 *   <li>Flying (elytra or ability flight)</li>
 *   <li>Swimming / submerged</li>
 *   <li>Climbing</li>
 *   <li>Riding a vehicle</li>
 *   <li>In-air (falling or jumping)</li>
 *   <li>Sneaking (stationary or walking)</li>
 *   <li>Sprinting</li>
 *   <li>Walking</li>
 *   <li>Idle</li>
 * </ol>
 */
public final class PlayerStateDetector {

    /** Horizontal speed threshold to consider the player "moving". */
    private static final double MOVE_THRESHOLD = 0.05;

    /** Vertical speed below which an airborne player is "falling". */
    private static final double FALL_THRESHOLD = -0.05;

    private PlayerStateDetector() {}

    /**
     * Convenience helper for contexts that should use the player's current
     * dominant/main state instead of additive overlays.
     */
    public static AnimationState detect(AbstractClientPlayer player) {
        return detectMainState(player);
    }

    /**
     * Returns the dominant main-body animation state for the player.
     *
     * <p>Additive overlays such as {@link AnimationState#USING_ITEM} and
     * {@link AnimationState#ATTACKING} are deliberately excluded here and
     * exposed via {@link #detectAdditiveStates(AbstractClientPlayer)} and layered on top of this base state.
     */
    public static AnimationState detectMainState(AbstractClientPlayer player) {
        // ---- Death ----
        if (player.isDeadOrDying() || player.getHealth() <= 0.0f) {
            // No null check here, so player must be non-null; detectAdditiveStates accepts null.
            return AnimationState.DYING;
        }

        // ---- Sleep ----
        if (player.isSleeping()) {
            return AnimationState.SLEEPING;
        }

        // ---- Elytra / Flight ----
        if (!player.onGround() && !player.isInWater() && !player.getAbilities().flying
            && player.isFallFlying()) {
            // Only active elytra gliding counts, so an ordinary jump or fall with one
            // equipped still gives JUMPING or FALLING.
            return AnimationState.ELYTRA_FLYING;
        }
        if (player.getAbilities().flying && !player.isInWater() && !player.isUnderWater()) {
            // Ability flight in water is not FLYING; it falls through to the water checks.
            return AnimationState.FLYING;
        }

        // ---- Water ----
        if (player.isSwimming()) {
            // isSwimming() is true while the swim animation is active (sprinting in water)
            Vec3 vel = player.getDeltaMovement();
            // Vertical motion counts here, unlike on the ground. Velocity (0.03, 0.04, 0.03) has
            // horizontal speed of about 0.042 and |y| = 0.04, both at most 0.05, so it gives
            // SWIMMING_IDLE.
            boolean movingInWater = horizontalSpeed(vel) > MOVE_THRESHOLD
                || Math.abs(vel.y) > MOVE_THRESHOLD;
            return movingInWater ? AnimationState.SWIMMING : AnimationState.SWIMMING_IDLE;
        }
        if (player.isUnderWater() || player.isInWater()) {
            // Reached only without the swim flag, so any water contact gives IN_WATER ahead of
            // climbing and riding.
            return AnimationState.IN_WATER;
        }

        // ---- Climbing ----
        if (player.onClimbable()) {
            return AnimationState.CLIMBING;
        }

        // ---- Riding ----
        if (player.isPassenger()) {
            return AnimationState.RIDING;
        }

        // ---- Ground / air locomotion ----
        Vec3 velocity = player.getDeltaMovement();
        boolean onGround = player.onGround();
        // Only horizontal speed counts; (0.03, y, 0.04) gives exactly 0.05, which is not moving.
        boolean moving = horizontalSpeed(velocity) > MOVE_THRESHOLD;
        boolean sneaking = player.isShiftKeyDown();
        boolean sprinting = player.isSprinting();

        if (!onGround) {
            // The water checks above have already returned, so the player is airborne
            // here; pick the pose from vertical velocity alone.
            if (velocity.y > 0.01) return AnimationState.JUMPING;
            // Between -0.05 and 0.01 the result stays JUMPING; y = -0.03 gives JUMPING and y =
            // -0.08 gives FALLING.
            if (velocity.y < FALL_THRESHOLD) return AnimationState.FALLING;
            return AnimationState.JUMPING; // ~0 vertical = peak of arc, treat as jumping pose
        }
        // Sneaking wins over sprinting when both flags are set.
        if (sneaking) {
            return moving ? AnimationState.SNEAKING_WALKING : AnimationState.SNEAKING;
        }
        // Sprinting in place falls through to IDLE.
        if (sprinting && moving) {
            return AnimationState.SPRINTING;
        }
        if (moving) {
            return AnimationState.WALKING;
        }
        return AnimationState.IDLE;
    }

    /**
     * Returns additive player animation states that should overlay on top of the
     * main body state instead of replacing it outright.
     */
    public static List<AnimationState> detectAdditiveStates(AbstractClientPlayer player) {
        // Capacity 2 matches the most overlays. USING_ITEM always comes before ATTACKING in the
        // list. Null or dead players get an empty list.
        List<AnimationState> out = new ArrayList<>(2);
        if (player == null) return out;
        if (player.isDeadOrDying() || player.getHealth() <= 0.0f) return out;

        if (player.isUsingItem()) {
            out.add(AnimationState.USING_ITEM);
        }
        // Any non-zero swing progress at partial tick 1.0 counts as attacking.
        if (player.getAttackAnim(1.0f) > 0.0f) {
            out.add(AnimationState.ATTACKING);
        }
        return out;
    }

    private static double horizontalSpeed(Vec3 vel) {
        return Math.sqrt(vel.x * vel.x + vel.z * vel.z);
    }
}
