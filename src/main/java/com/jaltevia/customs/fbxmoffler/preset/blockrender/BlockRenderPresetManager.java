/*
 * Keeps the in-memory list of block render presets found as subfolders of the config root, and
 * changes that list and the folders together. reload rebuilds the list from disk, while import,
 * duplicate and delete change both a folder and the list, re-sorting by display name after each
 * addition. getById is the lookup that BlockRenderPresetBindingStore depends on: it drops bindings
 * whose preset is not in this list, and deletePreset tells it to remove and save that preset's
 * bindings. getActivePreset returns a model only once a preset has finished loading, and starts an
 * asynchronous load on the first request.
 */
package com.jaltevia.customs.fbxmoffler.preset.blockrender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * BlockRender 모델 프리셋을 스캔·로드·임포트·복제·삭제 관리하는 싱글턴 매니저
 * <p>
 * 프리셋 저장 경로: {@code config/fbxmoffler/blockrender_presets/<id>/}
 * </p>
 */
public final class BlockRenderPresetManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final java.util.Set<String> WINDOWS_RESERVED_NAMES = java.util.Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    /**
     * Same folder as the binding store's root, so block_bindings.json sits beside the preset
     * folders; reload lists only directories, so that file is never read as a preset.
     */
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler").resolve("blockrender_presets");

    /**
     * Re-sorted by config.name after each addition; import and duplicate first remove any entry
     * with the same id, so neither adds a second entry for an id.
     */
    private final List<BlockRenderModelPreset> presets = new ArrayList<>();
    private static final BlockRenderPresetManager INSTANCE = new BlockRenderPresetManager();

    /**
     * 싱글턴 인스턴스를 반환한다.
     *
     * @return BlockRenderPresetManager 인스턴스
     */
    public static BlockRenderPresetManager getInstance() {
        return INSTANCE;
    }

    private BlockRenderPresetManager() {
    }

    /**
     * 프리셋 루트 폴더를 다시 스캔하여 목록을 갱신
     */
    public void reload() {
        if (!isEnabled()) {
            presets.clear();
            return;
        }

        // Cleared before the scan, so if the folder cannot be listed the list is left empty, not
        // stale.
        presets.clear();
        try {
            Files.createDirectories(ROOT);
            try (Stream<Path> dirs = Files.list(ROOT)) {
                // Folders are loaded in path order; a folder whose load throws IOException is
                // logged and skipped, and the rest still load.
                dirs.filter(Files::isDirectory).sorted().forEach(dir -> {
                    try {
                        BlockRenderModelPreset p = BlockRenderModelPreset.load(dir);
                        presets.add(p);
                    } catch (IOException e) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Skipping blockrender preset in {}: {}", dir, e.getMessage());
                    }
                });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error("[FBXMoffler] Failed to scan blockrender presets directory: {}", e.getMessage());
        }

        // Natural order is case-sensitive and null names come first: "alpha", "Zeta" and null sort
        // as null, "Zeta", "alpha".
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} blockrender preset(s).", presets.size());
    }

    /**
     * 외부 3D 모델 파일을 새 BlockRender 프리셋으로 임포트
     *
     * @param modelPath 원본 모델 파일 경로
     * @param cfg       초기 설정값
     * @return 생성된 프리셋
     * @throws IOException 파일 복사 또는 저장 실패 시
     */
    public BlockRenderModelPreset importPreset(Path modelPath, BlockRenderPresetConfig cfg) throws IOException {
        if (!isEnabled()) {
            throw new IOException("BlockRender preset system is disabled by build.");
        }
        // A plain import is not encrypted.
        return importPreset(modelPath, cfg, false);
    }

    /**
     * 외부 3D 모델 파일을 새 BlockRender 프리셋으로 임포트
     * <p>
     * 요청 시 생성 직후 프리셋을 암호화한다.
     * </p>
     *
     * @param modelPath     원본 모델 파일 경로
     * @param cfg           초기 설정값
     * @param encryptPreset 생성 후 즉시 암호화할지 여부
     * @return 생성된 프리셋
     * @throws IOException 파일 복사 또는 저장 실패 시
     */
    public BlockRenderModelPreset importPreset(Path modelPath, BlockRenderPresetConfig cfg, boolean encryptPreset) throws IOException {
        if (!isEnabled()) {
            throw new IOException("BlockRender preset system is disabled by build.");
        }

        // create builds the new folder under ROOT; encryption then works on that folder, after the
        // preset object has been built.
        BlockRenderModelPreset preset = BlockRenderModelPreset.create(ROOT, modelPath, cfg);
        if (encryptPreset) {
            DollCandice.encryptPreset(preset.folder);
        }
        // Replaces any earlier entry with the same id instead of listing it twice.
        presets.removeIf(p -> p.id.equals(preset.id));
        presets.add(preset);
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return preset;
    }

    /**
     * 기존 프리셋을 복제하여 새 프리셋 생성
     *
     * @param sourcePresetId 원본 프리셋 ID
     * @return 복제된 프리셋
     * @throws IOException 원본 누락/복제 실패 시
     */
    public BlockRenderModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        if (!isEnabled()) {
            throw new IOException("BlockRender preset system is disabled by build.");
        }

        BlockRenderModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("BlockRender preset not found: " + sourcePresetId));

        // The new name comes from the source's display name, and the folder id comes from that new
        // name, not from the source id.
        String duplicateName = nextDuplicateName(source.config.name);
        String duplicateId = nextUniquePresetId(duplicateName);
        Path duplicateFolder = ROOT.resolve(duplicateId);

        // The whole folder, preset.json included, is copied before the config is rewritten; if a
        // later step throws, the copied folder stays on disk.
        copyDirectory(source.folder, duplicateFolder);

        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        BlockRenderPresetConfig cfg;
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            cfg = GSON.fromJson(r, BlockRenderPresetConfig.class);
        }
        // Gson returns null for an empty file, which is reported as a parse failure.
        if (cfg == null) {
            throw new IOException("Failed to parse duplicated blockrender preset config: " + cfgPath);
        }

        // The copied config still carries the source's id and name, so both are overwritten before
        // the folder is loaded.
        cfg.id = duplicateId;
        cfg.name = duplicateName;
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        // Loading from disk makes the listed copy match what reload would find.
        BlockRenderModelPreset duplicated = BlockRenderModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return duplicated;
    }

    /**
     * 프리셋 삭제
     *
     * @param presetId 삭제 대상 프리셋 ID
     */
    public void deletePreset(String presetId) {
        if (!isEnabled()) {
            return;
        }

        // Normalised the same way as in getById, so callers may pass an unnormalised id.
        String target = sanitizePresetId(presetId);
        if (target.isEmpty()) {
            return;
        }

        // The folder is deleted inside the predicate, and the entry is dropped only if the folder
        // is really gone; a partly deleted folder keeps its list entry.
        presets.removeIf(p -> {
            if (p.id.equals(target)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });

        // Runs even when no preset matched or the folder could not be deleted, and it saves the
        // binding file.
        BlockRenderPresetBindingStore.removeBindingsForPreset(target);
    }

    /**
     * 전체 프리셋 목록을 불변 리스트로 반환
     *
     * @return 프리셋 목록 (read-only)
     */
    public List<BlockRenderModelPreset> getAllPresets() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        // A read-only view, not a copy: later reloads and imports show through it.
        return Collections.unmodifiableList(presets);
    }

    /**
     * ID로 프리셋 조회
     *
     * @param id 조회할 프리셋 ID
     * @return 프리셋 Optional
     */
    public Optional<BlockRenderModelPreset> getById(String id) {
        if (!isEnabled()) {
            return Optional.empty();
        }

        String target = sanitizePresetId(id);
        if (target.isEmpty()) {
            return Optional.empty();
        }

        // Exact match on the normalised id; when ids repeat, the first in name order wins.
        return presets.stream().filter(p -> p.id.equals(target)).findFirst();
    }

    /**
     * 프리셋 루트 폴더 경로 반환
     *
     * @return 루트 폴더 Path
     */
    public Path getPresetsRoot() {
        return ROOT;
    }

    /**
     * 프리셋 ID로 활성 preset DTO를 생성하여 반환
     *
     * @param presetId 프리셋 ID
     * @return 활성 preset DTO, 프리셋 미존재 또는 모델 미로드 시 null
     */
    public ActiveBlockRenderPreset getActivePreset(String presetId) {
        if (!isEnabled()) {
            return null;
        }

        // A PENDING preset starts an asynchronous load and returns null, so callers must ask again
        // later; any other state except LOADED also returns null, without starting a load.
        if (presetId == null || presetId.isBlank()) return null;
        Optional<BlockRenderModelPreset> opt = getById(presetId);
        if (opt.isEmpty()) return null;
        BlockRenderModelPreset p = opt.get();
        if (p.getLoadStatus() == BlockRenderModelPreset.LoadStatus.PENDING) {
            p.loadAsync();
            return null;
        }
        if (p.getLoadStatus() != BlockRenderModelPreset.LoadStatus.LOADED) {
            return null;
        }
        // A new DTO is built on every call from the preset's current model, config and folder.
        return new ActiveBlockRenderPreset(p.id, p.getModel(), p.config, p.folder);
    }

    private static void deleteDirectory(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parent, so each directory is empty
            // by the time it is deleted; a file that fails to delete is skipped silently, and
            // deletePreset catches that by checking the folder afterwards.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // best-effort cleanup
                }
            });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete blockrender preset folder {}: {}", dir, e.getMessage());
        }
    }

    private String nextDuplicateName(String sourceName) {
        // A null or blank name becomes "Preset Copy"; names are compared ignoring case, so if
        // "Rock Copy" and "rock copy 2" are taken, "Rock" gives "Rock Copy 3".
        String base = (sourceName == null || sourceName.isBlank() ? "Preset" : sourceName) + " Copy";
        String candidate = base;
        int n = 2;
        Set<String> usedNames = new HashSet<>();
        for (BlockRenderModelPreset p : presets) {
            if (p.config.name != null) usedNames.add(p.config.name.toLowerCase(Locale.ROOT));
        }
        while (usedNames.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + n++;
        }
        return candidate;
    }

    private String nextUniquePresetId(String seedName) {
        String base = sanitizePresetId(seedName);
        String candidate = base;
        int n = 2;
        // Both the list and the disk are checked, so a folder that failed to load is not
        // overwritten; suffixes start at _2, giving id, id_2, id_3.
        while (hasPresetId(candidate) || Files.exists(ROOT.resolve(candidate))) {
            candidate = base + "_" + n++;
        }
        return candidate;
    }

    private boolean hasPresetId(String id) {
        for (BlockRenderModelPreset p : presets) {
            if (p.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * 프리셋 ID를 파일명 안전 문자열로 정규화한다.
     *
     * @param value 원본 ID
     * @return 정규화된 ID
     */
    public static String sanitizePresetId(String value) {
        // getById, deletePreset and nextUniquePresetId all normalise through this, so ids compare
        // alike.
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    private static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            for (Path source : walk.toList()) {
                // Each entry keeps its path relative to the source folder; Files.walk lists a
                // directory before its contents, and missing parents are created before each file
                // is copied.
                Path target = targetDir.resolve(sourceDir.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                    continue;
                }

                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // REPLACE_EXISTING overwrites any file already at the target.
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns true; every public instance method except getPresetsRoot checks it first.
     */
    private static boolean isEnabled() {
        return true;
    }
}
