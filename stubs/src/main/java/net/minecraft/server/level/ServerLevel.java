package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1937;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;

/** Stand-in for Minecraft's server level (not the real game): the server's world, sent on to clients and saved. */
public class ServerLevel extends class_1937 {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * Only the position is passed on and the states and flags are ignored, while the game's level
     * also has nearby mobs recompute their paths when the block's shape changes.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    /**
     * Host side: writes the world's saved block entities to a JSON file, each with its block, the block's properties
     * and the entity's saved tag (type id, position and its own fields).
     */
    public void saveBlockEntities(Path file) throws IOException {
        JsonArray saved = new JsonArray();
        // Only positions that hold a block entity are written, whereas the game saves whole chunks
        // in region files.
        for (BlockPos pos : blocks().keySet()) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity == null) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            JsonObject properties = new JsonObject();
            state.getValues().forEach((property, value) -> properties.addProperty(property.getName(), name(property, value)));
            JsonObject entry = new JsonObject();
            entry.addProperty("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            entry.add("properties", properties);
            entry.add("blockEntity", blockEntity.saveWithId(null).toJson());
            saved.add(entry);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(saved));
    }

    /** Host side: places the blocks of a {@link #saveBlockEntities} file and loads their block entities. */
    public void loadBlockEntities(Path file) throws IOException {
        for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(entry.get("block").getAsString()));
            BlockState state = block.defaultBlockState();
            for (Map.Entry<String, JsonElement> property : entry.getAsJsonObject("properties").entrySet()) {
                state = withValue(state, block.getStateDefinition().getProperty(property.getKey()),
                    property.getValue().getAsString());
            }
            CompoundTag tag = CompoundTag.fromJson(entry.getAsJsonObject("blockEntity"));
            BlockPos pos = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            setBlock(pos, state, 0);
            getBlockEntity(pos).loadWithComponents(new ValueInput(tag));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return state.setValue(property, property.getValue(name).orElseThrow());
    }
}
