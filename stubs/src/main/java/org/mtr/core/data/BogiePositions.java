package org.mtr.core.data;

/** Stand-in for MTR's bogie pose (not the real mod): the poses of a bogie's two ends. */
public record BogiePositions(PositionAndTiltAngle positionAndTiltAngle1, PositionAndTiltAngle positionAndTiltAngle2) {
}
