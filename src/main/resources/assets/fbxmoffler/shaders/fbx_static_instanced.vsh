#version 330 core
// Static model (InstancedStaticShaderManager). The model matrix is uModel, or per instance from attributes 5 to 8
// (its four columns) when uUseInstance is set. With uUseUbo set, the frame's view-projection comes from the
// FrameParams block (std140, binding point 4), else from uViewProj.

in vec3 aPosition;
in vec3 aNormal;
in vec2 aTexCoord;
in vec4 aInstanceRow0;
in vec4 aInstanceRow1;
in vec4 aInstanceRow2;
in vec4 aInstanceRow3;

layout(std140) uniform FrameParams {
    mat4 uFrameViewProj;
    vec4 uFrameLightDir;
    vec4 uFrameAmbient;
    vec4 uFrameLightLevel;
};

uniform mat4 uViewProj;
uniform mat4 uModel;
uniform int uUseInstance;
uniform int uUseUbo;

out vec3 vNormal;
out vec2 vTexCoord;

void main() {
    mat4 model = uUseInstance != 0 ? mat4(aInstanceRow0, aInstanceRow1, aInstanceRow2, aInstanceRow3) : uModel;
    mat4 viewProj = uUseUbo != 0 ? uFrameViewProj : uViewProj;
    gl_Position = viewProj * model * vec4(aPosition, 1.0);
    vNormal = mat3(model) * aNormal;
    vTexCoord = aTexCoord;
}
