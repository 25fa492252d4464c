/*
 * Holds one preset's settings as public fields with defaults, which Gson reads from and writes to
 * the preset's JSON file, and combines the scale settings into one factor through effectiveScale.
 */
package com.jaltevia.customs.fbxmoffler.preset.blockrender;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BlockRender 전용 프리셋 설정 모델
 * <ul>
 *   <li>JSON 직렬화/역직렬화 대상</li>
 * </ul>
 */
public final class BlockRenderPresetConfig {

    /** 좌표축 정의 */
    public enum UpAxis { X, Y, Z }

    /** 임포트 스케일 정책 */
    public enum ImportScalePolicy {
        RAW,
        FBX_METADATA,
        MANUAL,
        UE_CENTIMETERS,
        BLENDER_METERS
    }

    public String id = "";
    public String name = "Unnamed BlockRender Preset";
    public String author = "";
    public String description = "";
    public String version = "1.0";

    public String modelFile = "model.fbx";
    public String textureFile = "texture.png";
    public String thumbnailFile = "thumbnail.png";
    public boolean thumbnailFlipUv = true;
    public boolean thumbnailFromCurrentSettings = true;

    public boolean flipUv = true;
    public float scale = 1f;
    public float translationX = 0f;
    public float translationY = 0f;
    public float translationZ = 0f;
    public UpAxis upAxis = UpAxis.Y;

    public float rotationX = 0f;
    public float rotationY = 0f;
    public float rotationZ = 0f;

    /**
     * With the default MANUAL policy and a multiplier of 1, effectiveScale equals scale.
     */
    public ImportScalePolicy importPolicy = ImportScalePolicy.MANUAL;
    public float manualScaleMultiplier = 1f;
    public float unitScaleFactor = 1f;

    public Map<String, String> textureOverrides = new LinkedHashMap<>();

    /**
     * 현재 import 정책을 기반으로 계산된 최종 적용 스케일
     *
     * @return 최종 적용 스케일 배율
     */
    public float effectiveScale() {
        // Only the factor chosen by the policy is used: scale 2 gives 2 under RAW or
        // BLENDER_METERS, 2 × unitScaleFactor under FBX_METADATA, 2 × manualScaleMultiplier under
        // MANUAL, and 0.02 under UE_CENTIMETERS.
        return switch (importPolicy) {
            case RAW, BLENDER_METERS -> scale;
            case FBX_METADATA -> scale * unitScaleFactor;
            case MANUAL -> scale * manualScaleMultiplier;
            case UE_CENTIMETERS -> scale * 0.01f;
        };
    }
}
