/*
 * Holds a trimmed preset id that is saved under "PresetId" and sent to clients. It also holds an
 * unsaved last redstone strength that LuminaDecoratorBlock uses to detect changes. setPresetId
 * marks the entity dirty and pushes a block and chunk update only when the id actually changes.
 */
package com.jaltevia.customs.fbxmoffler.block.entity;

import com.jaltevia.customs.fbxmoffler.registry.FBXBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Block entity that stores preset ID and synchronizes it to clients.
 */
public class LuminaDecoratorBlockEntity extends BlockEntity {
    private static final String NBT_PRESET_ID = "PresetId";

    private String presetId = "";
    /**
     * -1 means no reading yet; it is not saved, so it resets on every load.
     */
    private int trackedRedstonePower = -1;

    public LuminaDecoratorBlockEntity(BlockPos pos, BlockState state) {
        super(FBXBlockEntities.LUMINA_DECORATOR, pos, state);
    }

    public String getPresetId() {
        return this.presetId;
    }

    /**
     * Returns the prior value (-1 the first time) and stores the clamped input; for example, 20 is
     * stored as 15.
     */
    public int updateTrackedRedstonePower(int redstonePower) {
        int clamped = Math.max(0, Math.min(redstonePower, 15));
        int previous = this.trackedRedstonePower;
        this.trackedRedstonePower = clamped;
        return previous;
    }

    public void setPresetId(String presetId) {
        // Null becomes "" and whitespace is trimmed, so "  a " after "a" counts as unchanged and
        // triggers no resync.
        String next = presetId == null ? "" : presetId.trim();
        if (next.equals(this.presetId)) {
            return;
        }

        this.presetId = next;
        setChanged();

        // Before the entity is in a level, only the field and the dirty flag change.
        if (this.level != null) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 0);
            if (this.level instanceof ServerLevel serverWorld) {
                serverWorld.getChunkSource().blockChanged(this.worldPosition);
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key yields "", matching the field's default.
        this.presetId = input.getStringOr(NBT_PRESET_ID, "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString(NBT_PRESET_ID, this.presetId);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the same custom data that saveAdditional writes, so clients receive the preset id
        // when the chunk loads.
        return this.saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
