/*
 * Replaces the int constant 128 with 4096 inside class_5434's method_41662 and validate, so both
 * places use the wider limit.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import net.minecraft.class_5434;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_5434.class)
public abstract class JigsawStructureSizeMixin {
	/**
	 * One shared value keeps the codec limit and the validate limit from drifting apart.
	 */
	private static final int FBXMOFFLER_JIGSAW_MAX_RANGE = 4096;

	@ModifyConstant(method = "method_41662", constant = @Constant(intValue = 128))
	private static int fbxmoffler$expandCodecRangeLimit(int original) {
		return FBXMOFFLER_JIGSAW_MAX_RANGE;
	}

	@ModifyConstant(method = "validate", constant = @Constant(intValue = 128))
	private static int fbxmoffler$expandVerifyRangeLimit(int original) {
		return FBXMOFFLER_JIGSAW_MAX_RANGE;
	}
}
