package org.mtr.core.tool;

/** Stand-in for MTR's vector (not the real mod): a point in world space. */
public record Vector(double x, double y, double z) {
}
