#version 150

// Cut transition and fade pass of FxEngine: blends the frozen outgoing frame (PrevSampler) into
// the live frame (DiffuseSampler) by style (TransitionType.code) and progress, then fades the
// result toward fadeColor.

uniform sampler2D DiffuseSampler;
uniform sampler2D PrevSampler;

layout(std140) uniform FxTransition {
    vec2 size;        // target size in pixels
    vec2 dir;         // direction of WIPE and SLIDE: x -1 left / +1 right, y +1 up / -1 down
    int style;        // 0 CUT, 1 DISSOLVE, 2 FADE_BLACK, 3 FADE_WHITE, 4 WIPE, 5 SLIDE, 6 ZOOM_BLUR, 7 IRIS
    float progress;   // 0 = all outgoing, 1 = all incoming
    float fade;       // 0 = none, 1 = all fadeColor
    vec3 fadeColor;
};

in vec2 texCoord;

out vec4 fragColor;

vec2 direction() {
    return dot(dir, dir) > 0.0 ? normalize(dir) : vec2(1.0, 0.0);
}

bool inside(vec2 uv) {
    return uv.x >= 0.0 && uv.x <= 1.0 && uv.y >= 0.0 && uv.y <= 1.0;
}

// Samples along the line toward the centre; strength is the fraction of that distance covered.
vec3 zoomBlur(sampler2D tex, vec2 uv, float strength) {
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 16; i++) {
        float t = float(i) / 15.0;
        sum += texture(tex, mix(uv, vec2(0.5), strength * t)).rgb;
    }
    return sum / 16.0;
}

void main() {
    vec2 uv = texCoord;
    float p = clamp(progress, 0.0, 1.0);
    vec3 cur = texture(DiffuseSampler, uv).rgb;
    vec3 c = cur;

    if (style == 1) {                    // DISSOLVE
        c = mix(texture(PrevSampler, uv).rgb, cur, p);
    } else if (style == 2 || style == 3) {   // FADE_BLACK / FADE_WHITE: out to the colour, then in
        vec3 mid = style == 2 ? vec3(0.0) : vec3(1.0);
        c = p < 0.5 ? mix(texture(PrevSampler, uv).rgb, mid, p * 2.0)
                    : mix(mid, cur, (p - 0.5) * 2.0);
    } else if (style == 4) {             // WIPE: the edge moves along dir, the new frame behind it
        float along = dot(uv - 0.5, direction()) + 0.5;
        float edge = p * 1.02 - 0.01;
        c = mix(cur, texture(PrevSampler, uv).rgb, smoothstep(edge - 0.01, edge + 0.01, along));
    } else if (style == 5) {             // SLIDE: the new frame pushes the old one out along dir
        vec2 d = direction();
        vec2 inUv = uv + (1.0 - p) * d;
        vec2 outUv = uv - p * d;
        c = inside(inUv) ? texture(DiffuseSampler, inUv).rgb
          : inside(outUv) ? texture(PrevSampler, outUv).rgb : vec3(0.0);
    } else if (style == 6) {             // ZOOM_BLUR: both frames blur toward the centre, crossing at the peak
        float strength = 0.2 * sin(3.14159265 * p);
        c = mix(zoomBlur(PrevSampler, uv, strength), zoomBlur(DiffuseSampler, uv, strength),
                smoothstep(0.4, 0.6, p));
    } else if (style == 7) {             // IRIS: a circle from the centre opens on the new frame
        vec2 scale = vec2(size.x / size.y, 1.0);
        float r = length((uv - 0.5) * scale);
        float edge = p * (length(0.5 * scale) + 0.01);
        c = mix(texture(PrevSampler, uv).rgb, cur, 1.0 - smoothstep(edge - 0.01, edge, r));
    }
    // style 0 (CUT) and unknown codes show the live frame.

    c = mix(c, fadeColor, clamp(fade, 0.0, 1.0));
    fragColor = vec4(c, 1.0);
}
