/*
 * Hooks class_1646 so that, while VillagersOverhaulBootstrap is enabled, the brain tick inside
 * mobTick is replaced by VillagersOverhaulBootstrap.onVillagerTick. Five class_4140 keys are also
 * passed to method_18875 at the start of every mobTick. When the bootstrap is disabled, the brain
 * ticks normally. The save and load hooks write and read overhaul memory and personality data in
 * the custom NBT whether or not the bootstrap is enabled. Every injection uses require = 0, so a
 * target that is not found skips that hook instead of failing.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.villagersoverhaul.VillagersOverhaulBootstrap;
import com.jaltevia.customs.villagersoverhaul.ai.VillagerMemoryService;
import com.jaltevia.customs.villagersoverhaul.ai.VillagerPersonalityService;

import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1646.class)
public abstract class VillagerEntityVillagersOverhaulMixin {
	@Inject(
		method = "mobTick",
		at = @At("HEAD"),
		require = 0
	)
	private void fbxmoffler$clearVanillaBrainNavigationMemories(CallbackInfo ci) {
		if (!VillagersOverhaulBootstrap.isEnabled()) {
			return;
		}

		class_1646 villager = (class_1646) (Object) this;
		// This HEAD hook runs before the redirected brain tick below, so these keys are handled
		// before onVillagerTick runs.
		try {
			villager.method_18868().method_18875(class_4140.field_18445);
			villager.method_18868().method_18875(class_4140.field_18446);
			villager.method_18868().method_18875(class_4140.field_18447);
			villager.method_18868().method_18875(class_4140.field_22355);
			villager.method_18868().method_18875(class_4140.field_18448);
		} catch (Throwable ignored) {
			// Keep bootstrap fail-safe if brain internals differ.
		}
	}

	@Redirect(
		method = "mobTick",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/entity/ai/brain/Brain;tick(Lnet/minecraft/server/world/ServerWorld;Lnet/minecraft/entity/LivingEntity;)V"
		),
		require = 0
	)
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void fbxmoffler$replaceVanillaVillagerBrainTick(class_4095 brain, class_3218 world, class_1309 entity) {
		class_1646 villager = (class_1646) (Object) this;
		// When disabled, the original tick is called with the same arguments, so behaviour matches
		// the unmodified villager.
		if (!VillagersOverhaulBootstrap.isEnabled()) {
			brain.method_19542(world, entity);
			return;
		}
		// If onVillagerTick throws, the original brain tick runs instead, so the brain still ticks
		// that tick.
		try {
			VillagersOverhaulBootstrap.onVillagerTick(villager);
		} catch (Throwable ignored) {
			// Keep bootstrap fail-safe if signatures/mappings differ.
			brain.method_19542(world, entity);
		}
	}

	@Inject(
		method = "writeCustomDataToNbt",
		at = @At("TAIL"),
		require = 0
	)
	private void fbxmoffler$writeOverhaulMemory(class_2487 nbt, CallbackInfo ci) {
		class_1646 villager = (class_1646) (Object) this;
		// Runs at TAIL, so overhaul data goes into the same compound after the class's own fields;
		// the read hook mirrors the order, memory first, then traits.
		VillagerMemoryService.writeVillagerMemoryToNbt(villager, nbt);
		VillagerPersonalityService.writeVillagerTraitsToNbt(villager, nbt);
	}

	@Inject(
		method = "readCustomDataFromNbt",
		at = @At("TAIL"),
		require = 0
	)
	private void fbxmoffler$readOverhaulMemory(class_2487 nbt, CallbackInfo ci) {
		class_1646 villager = (class_1646) (Object) this;
		VillagerMemoryService.readVillagerMemoryFromNbt(villager, nbt);
		VillagerPersonalityService.readVillagerTraitsFromNbt(villager, nbt);
	}
}
