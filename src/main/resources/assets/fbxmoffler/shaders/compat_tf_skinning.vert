#version 330 core
// Transform-feedback skinning (CompatTransformFeedbackSkinner): one captured vertex per input vertex, in the
// entity vertex layout (position, ABGR color, uv, overlay, light, normal as three signed bytes), 36 bytes.
// __MAX_BONES__ is replaced before compiling. Weights are divided by their sum; a vertex whose weights sum to
// about zero stays unskinned; a bone id past uBoneCount uses bone 0. The uv turns by uUvTiltRadians about the
// centre of its unit tile, then, with uUvSnapEnabled, moves to the centre of its texel.

layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in ivec4 aBoneIds;
layout(location = 4) in vec4 aBoneWeights;

uniform mat4 uBoneMatrices[__MAX_BONES__];
uniform int uBoneCount;
uniform mat4 uModel;
uniform mat3 uNormalMatrix;
uniform uint uOverlay;
uniform uint uLight;
uniform uint uColorAbgr;
uniform float uUvTiltRadians;
uniform int uUvSnapEnabled;
uniform int uTexWidth;
uniform int uTexHeight;

out vec3 tfPosition;
flat out uint tfColor;
out vec2 tfUv;
flat out uint tfOverlay;
flat out uint tfLight;
flat out uint tfPackedNormal;

float snapToTexelCenter(float uv, int size) {
    float base = floor(uv);
    float texel = clamp(floor((uv - base) * float(size)), 0.0, float(size - 1));
    return base + (texel + 0.5) / float(size);
}

uint packByte(float value) {
    return uint(int(value * 127.0)) & 0xFFu;
}

void main() {
    mat4 skin = mat4(0.0);
    float total = 0.0;
    for (int i = 0; i < 4; i++) {
        float w = aBoneWeights[i];
        if (w > 0.0) {
            int id = aBoneIds[i] < uBoneCount ? aBoneIds[i] : 0;
            skin += uBoneMatrices[id] * w;
            total += w;
        }
    }
    skin = total > 1.0e-6 ? skin / total : mat4(1.0);

    tfPosition = (uModel * skin * vec4(aPosition, 1.0)).xyz;
    vec3 n = uNormalMatrix * mat3(skin) * aNormal;
    n = dot(n, n) > 1.0e-6 ? normalize(n) : vec3(0.0, 1.0, 0.0);
    tfPackedNormal = packByte(n.x) | (packByte(n.y) << 8) | (packByte(n.z) << 16);

    vec2 uv = aTexCoord;
    if (uUvTiltRadians != 0.0) {
        vec2 center = floor(uv) + 0.5;
        vec2 d = uv - center;
        float s = sin(uUvTiltRadians);
        float c = cos(uUvTiltRadians);
        uv = center + vec2(d.x * c - d.y * s, d.x * s + d.y * c);
    }
    if (uUvSnapEnabled != 0 && uTexWidth > 0 && uTexHeight > 0) {
        uv = vec2(snapToTexelCenter(uv.x, uTexWidth), snapToTexelCenter(uv.y, uTexHeight));
    }
    tfUv = uv;
    tfColor = uColorAbgr;
    tfOverlay = uOverlay;
    tfLight = uLight;
    gl_Position = vec4(tfPosition, 1.0);
}
