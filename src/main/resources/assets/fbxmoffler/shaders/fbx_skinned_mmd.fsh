#version 330 core
// MMD material: diffuse color, texture, sphere map (mode 2 adds, other modes multiply) and toon ramp, each scaled
// and offset by its morph factors (value * mul + add), then ambient, one directional light and a specular highlight.
// Positions are relative to the camera, so the camera sits at the origin. The outline pass draws uOutlineColor.

in vec3 vNormal;
in vec2 vTexCoord;
in vec3 vPosition;

uniform sampler2D uTexture;
uniform int uUseTexture;
uniform sampler2D uToonTexture;
uniform int uUseToonTexture;
uniform sampler2D uSphereTexture;
uniform int uUseSphereTexture;
uniform int uSphereMode;
uniform vec4 uTextureMulFactor;
uniform vec4 uTextureAddFactor;
uniform vec4 uToonMulFactor;
uniform vec4 uToonAddFactor;
uniform vec4 uSphereMulFactor;
uniform vec4 uSphereAddFactor;
uniform vec4 uMaterialMulFactor;
uniform vec4 uMaterialAddFactor;
uniform vec4 uMaterialDiffuse;
uniform vec3 uMaterialSpecular;
uniform float uMaterialSpecularPower;
uniform vec3 uMaterialAmbient;
uniform int uOutlinePass;
uniform vec4 uOutlineColor;
uniform vec3 uLightDir;
uniform vec3 uAmbient;
uniform float uLightLevel;
uniform vec4 uOverlayColor;

out vec4 outColor0;

void main() {
    if (uOutlinePass != 0) {
        outColor0 = uOutlineColor;
        return;
    }
    vec3 n = normalize(vNormal);
    vec3 l = normalize(-uLightDir);
    vec4 color = uMaterialDiffuse * uMaterialMulFactor + uMaterialAddFactor;
    if (uUseTexture != 0) {
        color *= texture(uTexture, vTexCoord) * uTextureMulFactor + uTextureAddFactor;
    }
    if (uUseSphereTexture != 0) {
        vec4 sphere = texture(uSphereTexture, n.xy * 0.5 + 0.5) * uSphereMulFactor + uSphereAddFactor;
        color.rgb = uSphereMode == 2 ? color.rgb + sphere.rgb : color.rgb * sphere.rgb;
    }
    if (color.a < 0.1) {
        discard;
    }
    float ndotl = dot(n, l);
    vec3 shade = uUseToonTexture != 0
        ? (texture(uToonTexture, vec2(0.5, 0.5 - 0.5 * ndotl)) * uToonMulFactor + uToonAddFactor).rgb
        : vec3(max(ndotl, 0.0));
    color.rgb *= min(uAmbient * uMaterialAmbient + shade, vec3(1.0)) * uLightLevel;
    vec3 halfway = normalize(l + normalize(-vPosition));
    color.rgb += uMaterialSpecular * pow(max(dot(n, halfway), 0.0), uMaterialSpecularPower) * uLightLevel;
    color.rgb = mix(color.rgb, uOverlayColor.rgb, uOverlayColor.a);
    outColor0 = color;
}
