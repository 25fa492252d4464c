package org.mtr.core.data;

import org.mtr.core.tool.Vector;

/** Stand-in for MTR's bogie end pose (not the real mod): a point on the rail and the rail's tilt there. */
public record PositionAndTiltAngle(Vector position, double tiltAngle) {
}
