package com.jaltevia.customs.inspector3d.session;

/**
 * Chooses which subject the 3D preview shows: a mannequin or the live player.
 */
public enum InspectorPreviewSubjectMode {
    MANNEQUIN,
    LIVE_PLAYER
}
