#version 150

// Colour grade pass of FxEngine: chromatic aberration and sharpen on the fetch, then the colour
// ops in list order, then the letterbox bars. Block layout follows FxEngine.gradePass.

uniform sampler2D DiffuseSampler;
uniform sampler2D LutSampler;

layout(std140) uniform FxGrade {
    vec2 size;       // target size in pixels
    int opCount;     // live entries in ops
    float sharpen;   // sharpen amount, 0 = off
    float chroma;    // chromatic aberration in pixels at the corners, 0 = off
    float seed;      // grain seed, changes with the tick
    vec2 letterbox;  // x = width/height ratio, y = amount; off when either is 0
    vec3 lut;        // x = cube size N (0 = no LUT), y = image width, z = image height
    vec4 ops[16];    // x = op code (FxType.op), y = first param, z = second param
};

in vec2 texCoord;

out vec4 fragColor;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);

// Red and blue pulled apart along the line from the centre; green stays in place.
vec3 fetch(vec2 uv) {
    vec3 c = texture(DiffuseSampler, uv).rgb;
    if (chroma > 0.0) {
        vec2 off = (uv - 0.5) * 2.0 * chroma / size;
        c.r = texture(DiffuseSampler, uv + off).r;
        c.b = texture(DiffuseSampler, uv - off).b;
    }
    return c;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233)) + seed) * 43758.5453);
}

// Cube slice b of the LUT image: tiles of N x N laid out left to right, then top to bottom
// (a strip is one row of N tiles); red along x and green along y inside a tile.
vec3 lutSlice(vec3 c, float b) {
    float n = lut.x;
    float perRow = max(1.0, floor(lut.y / n));
    vec2 tile = vec2(mod(b, perRow), floor(b / perRow));
    vec2 px = tile * n + 0.5 + c.rg * (n - 1.0);
    return texture(LutSampler, px / lut.yz).rgb;
}

vec3 lutLookup(vec3 c) {
    c = clamp(c, 0.0, 1.0);
    float b = c.b * (lut.x - 1.0);
    float b0 = floor(b);
    float b1 = min(b0 + 1.0, lut.x - 1.0);
    return mix(lutSlice(c, b0), lutSlice(c, b1), b - b0);
}

vec3 applyOp(vec3 c, int code, float a, float b, vec2 uv) {
    if (code == 1) {            // EXPOSURE: a = stops, b = brightness offset
        c = c * exp2(a) + b;
    } else if (code == 2) {     // CONTRAST: a = factor around mid grey
        c = (c - 0.5) * a + 0.5;
    } else if (code == 3) {     // SATURATION: a = factor, 0 = grey
        c = mix(vec3(dot(c, LUMA)), c, a);
    } else if (code == 4) {     // TEMPERATURE: a = warm (+) / cold (-), b = tint magenta (+) / green (-)
        c *= vec3(1.0 + 0.2 * a + 0.1 * b, 1.0 - 0.2 * b, 1.0 - 0.2 * a + 0.1 * b);
    } else if (code == 5) {     // HUE: a = degrees around the grey axis
        float r = radians(a);
        vec3 k = vec3(0.57735027);
        c = c * cos(r) + cross(k, c) * sin(r) + k * dot(k, c) * (1.0 - cos(r));
    } else if (code == 6) {     // VIGNETTE: a = amount, b = softness
        float d = length(uv - 0.5) / length(vec2(0.5));
        c *= 1.0 - a * smoothstep(1.0 - b, 1.0, d);
    } else if (code == 7) {     // GRAIN: a = amount, b = grain size in pixels
        vec2 cell = floor(uv * size / max(b, 1.0));
        c += (hash(cell) - 0.5) * a;
    } else if (code == 8) {     // BLACK_WHITE: a = amount
        c = mix(c, vec3(dot(c, LUMA)), a);
    } else if (code == 9) {     // SEPIA: a = amount
        vec3 s = vec3(dot(c, vec3(0.393, 0.769, 0.189)),
                      dot(c, vec3(0.349, 0.686, 0.168)),
                      dot(c, vec3(0.272, 0.534, 0.131)));
        c = mix(c, s, a);
    } else if (code == 10) {    // LUT: a = amount
        if (lut.x >= 2.0) c = mix(c, lutLookup(c), a);
    }
    return c;
}

void main() {
    vec2 uv = texCoord;
    vec3 c = fetch(uv);

    if (sharpen > 0.0) {
        vec2 t = 1.0 / size;
        vec3 around = texture(DiffuseSampler, uv + vec2(t.x, 0.0)).rgb
                + texture(DiffuseSampler, uv - vec2(t.x, 0.0)).rgb
                + texture(DiffuseSampler, uv + vec2(0.0, t.y)).rgb
                + texture(DiffuseSampler, uv - vec2(0.0, t.y)).rgb;
        c += sharpen * (c - around * 0.25);
    }

    int count = min(opCount, 16);
    for (int i = 0; i < count; i++) {
        vec4 op = ops[i];
        c = applyOp(c, int(op.x + 0.5), op.y, op.z, uv);
    }

    if (letterbox.x > 0.0 && letterbox.y > 0.0) {
        float aspect = size.x / size.y;
        bool bar = letterbox.x > aspect
                ? abs(uv.y - 0.5) > 0.5 * aspect / letterbox.x    // wider picture: bars above and below
                : abs(uv.x - 0.5) > 0.5 * letterbox.x / aspect;   // narrower picture: bars at the sides
        if (bar) c = mix(c, vec3(0.0), clamp(letterbox.y, 0.0, 1.0));
    }

    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
