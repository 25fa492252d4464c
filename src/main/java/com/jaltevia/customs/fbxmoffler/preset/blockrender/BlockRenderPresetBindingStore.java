/*
 * Keeps a saved mapping from block ids to block render preset ids, read from and written to a JSON
 * file under the config folder. The rows sit in data.bindings in file order, while lookup maps
 * each block id to its preset id for fast resolution, and each mutator updates both. Loading is
 * lazy: the first public call runs load through ensureLoaded. Mutators change only memory, so
 * callers must call save to keep their changes, except after removeBindingsForPreset, which saves
 * itself. Rows read by load or passed to replaceAll and replaceBindingsForPreset are kept only if
 * BlockRenderPresetManager currently holds their preset, so the manager's list should be filled
 * before the first load.
 */
package com.jaltevia.customs.fbxmoffler.preset.blockrender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 블록-프리셋 매핑 저장소
 * <ul>
 *   <li>JSON: {@code config/fbxmoffler/blockrender_presets/block_bindings.json}</li>
 *   <li>presetId는 로컬 프리셋 파일명(폴더명)과 동일해야 함</li>
 * </ul>
 */
public final class BlockRenderPresetBindingStore {

    /**
     * JSON 매핑 행
     */
    public static final class BlockRenderBinding {
        /** namespace:path 형태의 블록 ID */
        public String blockId = "";
        /** 로컬 프리셋 ID (파일명/폴더명) */
        public String presetId = "";
    }

    /**
     * JSON 루트 객체
     */
    private static final class DataFile {
        /**
         * load treats a null list here as an empty file.
         */
        List<BlockRenderBinding> bindings = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler").resolve("blockrender_presets");
    private static final Path FILE = ROOT.resolve("block_bindings.json");

    /**
     * Replaced wholesale by load; together with lookup it is shared static state, guarded by the
     * class lock because every public method is static synchronized.
     */
    private static DataFile data = new DataFile();
    /**
     * Set before the file is read, so ensureLoaded does not retry after a failed read; only an
     * explicit load call reads the file again.
     */
    private static boolean loaded = false;
    /**
     * Cleared at the start of each load; while true, save writes nothing.
     */
    private static boolean loadFailed = false;
    /**
     * Keyed by lowercased block id; when rows repeat a block id, the last row's preset wins here
     * while data.bindings keeps every row.
     */
    private static Map<String, String> lookup = new LinkedHashMap<>();

    private BlockRenderPresetBindingStore() {
    }

    /**
     * 블록-프리셋 매핑 JSON 로드
     */
    public static synchronized void load() {
        if (!isEnabled()) {
            data = new DataFile();
            lookup = new LinkedHashMap<>();
            loaded = true;
            return;
        }

        // The store is reset and marked loaded before the file is read. A missing file leaves it
        // empty. An unreadable file leaves it empty too, and marks it failed so save() does not
        // write over it.
        data = new DataFile();
        lookup = new LinkedHashMap<>();
        loaded = true;
        loadFailed = false;

        if (!Files.exists(FILE)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            DataFile parsed = GSON.fromJson(reader, DataFile.class);
            if (parsed == null || parsed.bindings == null) {
                return;
            }

            // Example: a row with blockId " Minecraft:Stone " and presetId " rock " becomes
            // minecraft:stone → rock, but only if getById finds rock.
            for (BlockRenderBinding row : parsed.bindings) {
                BlockRenderBinding sanitized = sanitize(row);
                if (sanitized == null) {
                    continue;
                }

                data.bindings.add(sanitized);
                lookup.put(sanitized.blockId, sanitized.presetId);
            }
        } catch (Exception e) {
            // Any exception, malformed JSON included, lands here; rows added before the failure
            // stay in memory.
            loadFailed = true;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load blockrender preset bindings: {}", e.getMessage());
        }
    }

    /**
     * 블록-프리셋 매핑 JSON 저장
     */
    public static synchronized void save() {
        if (!isEnabled()) {
            return;
        }

        // Loading first means save never writes the empty default before the file has been read.
        ensureLoaded();
        if (loadFailed) {
            return;
        }
        try {
            // The whole in-memory list replaces the file, and the folder is created on the first
            // save.
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save blockrender preset bindings: {}", e.getMessage());
        }
    }

    /**
     * 저장된 블록-프리셋 매핑 목록 반환
     *
     * @return 매핑 행 리스트
     */
    public static synchronized List<BlockRenderBinding> getAllBindings() {
        if (!isEnabled()) {
            return new ArrayList<>();
        }

        ensureLoaded();
        // Each row is copied so callers can edit the result without changing the store.
        List<BlockRenderBinding> out = new ArrayList<>();
        for (BlockRenderBinding row : data.bindings) {
            BlockRenderBinding copy = new BlockRenderBinding();
            copy.blockId = row.blockId;
            copy.presetId = row.presetId;
            out.add(copy);
        }
        return out;
    }

    /**
     * 모든 블록-프리셋 매핑을 전체 교체한다.
     *
     * @param bindings 새 매핑 행 리스트
     */
    public static synchronized void replaceAll(List<BlockRenderBinding> bindings) {
        if (!isEnabled()) {
            return;
        }

        ensureLoaded();
        // Old rows are dropped before the input is checked, so a null list clears the store.
        data.bindings.clear();
        lookup.clear();
        if (bindings == null) {
            return;
        }

        // Rows with a blank or unparsable block id, a blank preset id, or a preset the manager
        // does not hold are dropped.
        for (BlockRenderBinding row : bindings) {
            BlockRenderBinding sanitized = sanitize(row);
            if (sanitized == null) {
                continue;
            }
            data.bindings.add(sanitized);
            lookup.put(sanitized.blockId, sanitized.presetId);
        }
    }

    /**
     * 특정 프리셋이 담당하던 블록-프리셋 매핑을 전체 교체한다.
     *
     * @param presetId 대상 프리셋 ID
     * @param bindings 새 블록 ID 목록
     */
    public static synchronized void replaceBindingsForPreset(String presetId, List<BlockRenderBinding> bindings) {
        if (!isEnabled()) {
            return;
        }

        ensureLoaded();
        // Matching uses trimmed ids, so a target " rock " matches the stored "rock".
        String target = sanitizePresetId(presetId);
        if (target.isEmpty()) {
            return;
        }

        // Every row of this preset is removed first, so the new list replaces the old one rather
        // than merging with it.
        data.bindings.removeIf(existing -> target.equals(sanitizePresetId(existing.presetId)));
        lookup.values().removeIf(value -> target.equals(sanitizePresetId(value)));

        if (bindings == null) {
            rebuildLookup();
            return;
        }

        for (BlockRenderBinding row : bindings) {
            if (row == null) {
                continue;
            }

            // Only blockId is taken from each input row; presetId is forced to the target, so a
            // row naming another preset is still bound to this one.
            BlockRenderBinding candidate = new BlockRenderBinding();
            candidate.blockId = row.blockId;
            candidate.presetId = target;
            BlockRenderBinding sanitized = sanitize(candidate);
            if (sanitized == null) {
                continue;
            }

            // Rows of other presets with the same block id stay in place; the new rows are
            // appended last, so they win when lookup is rebuilt.
            data.bindings.add(sanitized);
        }

        rebuildLookup();
    }

    /**
     * 특정 프리셋이 담당하던 블록-프리셋 매핑 블록 ID 목록을 반환한다.
     *
     * @param presetId 대상 프리셋 ID
     * @return 블록 ID 목록
     */
    public static synchronized List<BlockRenderBinding> getBindingsForPreset(String presetId) {
        if (!isEnabled()) {
            return new ArrayList<>();
        }
        ensureLoaded();

        // An empty or null preset id gives an empty list; otherwise copies of the matching rows
        // come back in file order.
        String target = sanitizePresetId(presetId);
        List<BlockRenderBinding> out = new ArrayList<>();
        if (target.isEmpty()) {
            return out;
        }

        for (BlockRenderBinding row : data.bindings) {
            if (row == null) {
                continue;
            }
            if (!target.equals(sanitizePresetId(row.presetId))) {
                continue;
            }

            BlockRenderBinding copy = new BlockRenderBinding();
            copy.blockId = row.blockId;
            copy.presetId = row.presetId;
            out.add(copy);
        }

        return out;
    }

    /**
     * 블록-프리셋 매핑 설정
     * <p>
     * presetId 또는 blockId가 비어있으면 기존 매핑을 제거한다.
     * </p>
     *
     * @param blockId  설정할 블록 ID
     * @param presetId 매핑할 프리셋 ID
     */
    public static synchronized void setBinding(String blockId, String presetId) {
        if (!isEnabled()) {
            return;
        }

        ensureLoaded();
        // Both ids are normalised before any change, so lookup keys stay lowercased.
        String key = sanitizeBlockId(blockId);
        String value = sanitizePresetId(presetId);

        // Any existing row for this block is removed first, so a blank preset id just unbinds it:
        // setBinding("minecraft:stone", "") leaves no row for that block.
        data.bindings.removeIf(existing -> key.equals(existing.blockId));
        lookup.remove(key);

        if (key.isEmpty() || value.isEmpty()) {
            return;
        }

        // Unlike replaceAll, this does not look the preset up in the manager; resolvePresetId
        // still checks it at lookup time.
        BlockRenderBinding row = new BlockRenderBinding();
        row.blockId = key;
        row.presetId = value;
        data.bindings.add(row);
        lookup.put(key, value);
    }

    /**
     * 특정 프리셋에 연결된 블록-프리셋 매핑 제거
     *
     * @param presetId 삭제/정리할 프리셋 ID
     */
    public static synchronized void removeBindingsForPreset(String presetId) {
        if (!isEnabled()) {
            return;
        }

        ensureLoaded();
        String target = sanitizePresetId(presetId);
        if (target.isEmpty()) {
            return;
        }

        // Stored preset ids are already trimmed, so an exact match is enough; the change is saved
        // at once.
        data.bindings.removeIf(row -> target.equals(row.presetId));
        rebuildLookup();
        save();
    }

    /**
     * 블록 상태에 대응하는 프리셋 ID를 조회한다.
     *
     * @param state 조회할 블록 상태
     * @return 프리셋 ID, 매핑이 없으면 빈 문자열
     */
    public static synchronized String resolvePresetId(BlockState state) {
        if (!isEnabled()) {
            return "";
        }

        ensureLoaded();
        if (state == null) {
            return "";
        }

        Block block = state.getBlock();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return "";
        }

        // The registry key is written as "namespace:path" and lowercased to match the keys written
        // by sanitizeBlockId.
        String blockId = id.toString().toLowerCase(Locale.ROOT);
        String presetId = lookup.getOrDefault(blockId, "");
        if (presetId.isEmpty()) {
            return "";
        }

        // A binding whose preset the manager no longer holds resolves to the empty string, not to
        // a stale id.
        return BlockRenderPresetManager.getInstance().getById(presetId).isPresent() ? presetId : "";
    }

    /**
     * 블록 상태에 대응하는 프리셋이 존재하는지 확인한다.
     *
     * @param state 확인할 블록 상태
     * @return 대체 프리셋이 있으면 true
     */
    public static synchronized boolean hasReplacement(BlockState state) {
        if (!isEnabled()) {
            return false;
        }
        return !resolvePresetId(state).isEmpty();
    }

    /**
     * 블록에 대응하는 프리셋이 존재하는지 확인한다.
     *
     * @param block 확인할 Minecraft Block
     * @return 대응 프리셋 ID가 유효하면 true
     */
    public static synchronized boolean hasReplacement(Block block) {
        if (!isEnabled()) {
            return false;
        }

        ensureLoaded();
        if (block == null) {
            return false;
        }

        // Same lookup as resolvePresetId, but it starts from a Block, so it needs no state.
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return false;
        }

        String blockId = id.toString().toLowerCase(Locale.ROOT);
        String presetId = lookup.getOrDefault(blockId, "");
        return !presetId.isEmpty() && BlockRenderPresetManager.getInstance().getById(presetId).isPresent();
    }

    /**
     * Each public accessor calls this first, so the file is read once, on first use.
     */
    private static void ensureLoaded() {
        if (!isEnabled()) {
            if (!loaded) {
                data = new DataFile();
                lookup = new LinkedHashMap<>();
                loaded = true;
            }
            return;
        }
        if (!loaded) {
            load();
        }
    }

    /**
     * Rebuilds lookup from data.bindings in order, so for a repeated block id the later row wins.
     */
    private static void rebuildLookup() {
        lookup.clear();
        for (BlockRenderBinding row : data.bindings) {
            if (row == null || row.blockId == null || row.presetId == null) {
                continue;
            }
            lookup.put(row.blockId, row.presetId);
        }
    }

    /**
     * Returns a new trimmed row, or null when either id is blank, the block id does not parse, or
     * getById finds no preset.
     */
    private static BlockRenderBinding sanitize(BlockRenderBinding src) {
        if (src == null) {
            return null;
        }

        String blockId = sanitizeBlockId(src.blockId);
        String presetId = sanitizePresetId(src.presetId);
        if (blockId.isEmpty() || presetId.isEmpty()) {
            return null;
        }

        if (!BlockRenderPresetManager.getInstance().getById(presetId).isPresent()) {
            return null;
        }

        BlockRenderBinding out = new BlockRenderBinding();
        out.blockId = blockId;
        out.presetId = presetId;
        return out;
    }

    private static String sanitizeBlockId(String value) {
        if (value == null) {
            return "";
        }

        // Example: " Minecraft:Stone " becomes "minecraft:stone"; a value that Identifier.parse
        // rejects becomes empty.
        String out = value.trim().toLowerCase(Locale.ROOT);
        if (out.isEmpty()) {
            return "";
        }

        try {
            Identifier.parse(out);
            return out;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only trims and maps null to empty; every preset id comparison in this class uses this form.
     */
    private static String sanitizePresetId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Returns true; every public method checks it first.
     */
    private static boolean isEnabled() {
        return true;
    }
}
