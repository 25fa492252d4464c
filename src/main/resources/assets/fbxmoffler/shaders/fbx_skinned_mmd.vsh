#version 330 core
// MMD model, bone palette in a texture buffer (MmdShaderManager): four RGBA32F texels per bone, one per column.
// A vertex whose weights sum to about zero stays unskinned; a bone id past uBoneCount uses bone 0.
// The outline pass pushes each vertex out along its normal by uOutlineWidth.

in vec3 aPosition;
in vec3 aNormal;
in vec2 aTexCoord;
in ivec4 aBoneIds;
in vec4 aBoneWeights;

uniform mat4 uModel;
uniform mat4 uViewProj;
uniform mat3 uNormal;
uniform samplerBuffer uBoneBuffer;
uniform int uBoneCount;
uniform int uOutlinePass;
uniform float uOutlineWidth;

out vec3 vNormal;
out vec2 vTexCoord;
out vec3 vPosition;

mat4 bone(int id) {
    int base = (id < uBoneCount ? id : 0) * 4;
    return mat4(texelFetch(uBoneBuffer, base), texelFetch(uBoneBuffer, base + 1),
                texelFetch(uBoneBuffer, base + 2), texelFetch(uBoneBuffer, base + 3));
}

void main() {
    mat4 skin = mat4(0.0);
    float total = 0.0;
    for (int i = 0; i < 4; i++) {
        float w = aBoneWeights[i];
        if (w > 0.0) {
            skin += bone(aBoneIds[i]) * w;
            total += w;
        }
    }
    skin = total > 1.0e-6 ? skin / total : mat4(1.0);
    vec3 normal = mat3(skin) * aNormal;
    vec4 position = skin * vec4(aPosition, 1.0);
    if (uOutlinePass != 0) {
        position.xyz += normalize(normal) * uOutlineWidth;
    }
    vec4 world = uModel * position;
    gl_Position = uViewProj * world;
    vNormal = uNormal * normal;
    vTexCoord = aTexCoord;
    vPosition = world.xyz;
}
