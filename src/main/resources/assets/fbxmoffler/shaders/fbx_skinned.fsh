#version 330 core
// Textured model lit by one directional light over an ambient term, optionally through a toon ramp.

in vec3 vNormal;
in vec2 vTexCoord;

uniform sampler2D uTexture;
uniform int uUseTexture;
uniform sampler2D uToonTexture;
uniform int uUseToonTexture;
uniform vec3 uLightDir;
uniform vec3 uAmbient;
uniform float uLightLevel;
uniform vec4 uOverlayColor;

out vec4 outColor0;

void main() {
    vec4 color = uUseTexture != 0 ? texture(uTexture, vTexCoord) : vec4(1.0);
    if (color.a < 0.1) {
        discard;
    }
    float ndotl = dot(normalize(vNormal), normalize(-uLightDir));
    vec3 shade = uUseToonTexture != 0 ? texture(uToonTexture, vec2(0.5, 0.5 - 0.5 * ndotl)).rgb : vec3(max(ndotl, 0.0));
    color.rgb *= min(uAmbient + shade, vec3(1.0)) * uLightLevel;
    color.rgb = mix(color.rgb, uOverlayColor.rgb, uOverlayColor.a);
    outColor0 = color;
}
