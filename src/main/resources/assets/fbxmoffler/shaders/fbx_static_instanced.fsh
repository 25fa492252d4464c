#version 330 core
// Textured static model lit by one directional light over an ambient term; the light comes from the FrameParams
// block when uUseUbo is set, else from the loose uniforms.

in vec3 vNormal;
in vec2 vTexCoord;

layout(std140) uniform FrameParams {
    mat4 uFrameViewProj;
    vec4 uFrameLightDir;
    vec4 uFrameAmbient;
    vec4 uFrameLightLevel;
};

uniform sampler2D uTexture;
uniform int uUseTexture;
uniform int uUseUbo;
uniform vec3 uLightDir;
uniform vec3 uAmbient;
uniform float uLightLevel;

out vec4 outColor0;

void main() {
    vec4 color = uUseTexture != 0 ? texture(uTexture, vTexCoord) : vec4(1.0);
    if (color.a < 0.1) {
        discard;
    }
    vec3 lightDir = uUseUbo != 0 ? uFrameLightDir.xyz : uLightDir;
    vec3 ambient = uUseUbo != 0 ? uFrameAmbient.rgb : uAmbient;
    float lightLevel = uUseUbo != 0 ? uFrameLightLevel.x : uLightLevel;
    float diffuse = max(dot(normalize(vNormal), normalize(-lightDir)), 0.0);
    color.rgb *= min(ambient + vec3(diffuse), vec3(1.0)) * lightLevel;
    outColor0 = color;
}
