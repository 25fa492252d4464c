/*
 * Cancels class_922's render at its start for players that have an active preset. The render state
 * is mapped to a UUID through RenderStateUuidBridge, and the UUID is looked up in the client
 * world. Rendering is cancelled only when the lookup gives a class_742 and FBXMofflerClient
 * reports a non-null preset for it. Any missing link lets the normal render go ahead.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.util.RenderStateUuidBridge;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public class PlayerEntityRendererMixin<S extends class_10042> {
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void fbxmoffler$onRender(S state, class_4587 matrices,
		class_4597 vertexConsumers, int light, CallbackInfo ci) {
		UUID uuid = RenderStateUuidBridge.get(state);
		if (uuid == null)
			return;

		class_310 mc = class_310.method_1551();
		// Without a loaded world the UUID cannot be resolved, so rendering proceeds unchanged.
		if (mc.field_1687 == null)
			return;

		class_1657 worldPlayer = mc.field_1687.method_18470(uuid);

		if (worldPlayer instanceof class_742 player) {
			FBXMofflerClient client = FBXMofflerClient.getInstance();
			if (client == null) return;

			ActivePreset preset = client.getActivePresetFor(player);
			if (preset == null) return;

			// Cancelling at HEAD skips the whole body of render for this state.
			ci.cancel();
		}
	}
}
