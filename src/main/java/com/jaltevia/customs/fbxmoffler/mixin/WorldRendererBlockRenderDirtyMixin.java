/*
 * After class_761.scheduleBlockRerenderIfNeeded finishes, marks FBXMofflerClient's block render
 * world dirty on every call, whatever the old and updated states are.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public final class WorldRendererBlockRenderDirtyMixin {
	@Inject(
		method = "scheduleBlockRerenderIfNeeded",
		at = @At("TAIL"),
		require = 0
	)
	private void fbxmoffler$markBlockRenderCacheDirty(class_2338 pos, class_2680 old, class_2680 updated, CallbackInfo ci) {
		// With no client instance the hook does nothing; require = 0 also lets it be skipped if
		// the target method is absent.
		FBXMofflerClient owner = FBXMofflerClient.getInstance();
		if (owner != null) {
			owner.markBlockRenderWorldDirty();
		}
	}
}
