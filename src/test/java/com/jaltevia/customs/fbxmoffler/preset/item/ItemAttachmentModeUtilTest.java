/*
 * Checks how an attachment-mode config resolves a bone-bound item state. stateOn feeds the key
 * from resolveAttachmentStateKey into parseUiState. Only the matching owner, domain and bone get
 * the added state; anything else, or HANDS mode, falls back to IDLE.
 */
package com.jaltevia.customs.fbxmoffler.preset.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.PresetDomain;

import org.junit.jupiter.api.Test;

class ItemAttachmentModeUtilTest {
    /** As FBXPlayerRenderer picks an attached item preset's state: the owner's preset and bone name its state. */
    private static AnimationState stateOn(ModelPresetConfig cfg, String owner, PresetDomain domain, String bone) {
        return ItemAttachmentModeUtil.parseUiState(cfg,
            ItemAttachmentModeUtil.resolveAttachmentStateKey(cfg, owner, domain, bone));
    }

    @Test
    void aBoneStatePlaysOnlyOnItsOwnersBoneElseTheDefaultState() {
        ModelPresetConfig cfg = new ModelPresetConfig();
        cfg.itemPresetMode = ModelPresetConfig.ItemPresetMode.ATTACHMENT;
        // The alias is the bone name lowercased with its space made an underscore, so "Right Hand"
        // becomes "bone_right_hand".
        assertEquals("bone_right_hand",
            ItemAttachmentModeUtil.addBoneState(cfg, "doll", PresetDomain.ENTITY, "Right Hand").alias);

        // Lowercase "right hand" still matches, so the bone name is compared without regard to
        // case.
        assertEquals(AnimationState.WALKING, stateOn(cfg, "doll", PresetDomain.ENTITY, "right hand"));
        assertEquals(AnimationState.IDLE, stateOn(cfg, "doll", PresetDomain.ENTITY, "root"));
        assertEquals(AnimationState.IDLE, stateOn(cfg, "doll", PresetDomain.PLAYER, "Right Hand"));

        cfg.itemPresetMode = ModelPresetConfig.ItemPresetMode.HANDS;
        assertEquals(AnimationState.IDLE, stateOn(cfg, "doll", PresetDomain.ENTITY, "Right Hand"));
    }
}
