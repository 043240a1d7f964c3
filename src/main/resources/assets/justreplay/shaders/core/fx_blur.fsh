#version 150

// One separable Gaussian blur step of FxEngine: along axis, radius in pixels.

uniform sampler2D DiffuseSampler;

layout(std140) uniform FxBlur {
    vec2 size;     // target size in pixels
    vec2 axis;     // (1, 0) horizontal or (0, 1) vertical
    float radius;  // blur radius in pixels
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    int taps = int(ceil(clamp(radius, 0.0, 64.0)));
    float sigma = max(radius * 0.5, 0.5);
    vec2 texel = axis / size;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -taps; i <= taps; i++) {
        float x = float(i);
        float w = exp(-(x * x) / (2.0 * sigma * sigma));
        sum += texture(DiffuseSampler, texCoord + texel * x) * w;
        total += w;
    }
    fragColor = sum / total;
}
