package com.sytelix.justreplay.editor.audio;

import java.util.UUID;

/**
 * One clip on an audio track. The source span is {@code [in, out]} in source ticks,
 * played at {@link #speed} (0.5× to 2×) and slid by {@link #offset} when {@link #loop}
 * is on, where the clip repeats the span and {@link #length} (a tick count) is the
 * timeline length. The start and the fade lengths are whole ticks.
 */
public final class AudioClip {

	/** Allowed playback-speed range. */
	public static final float MIN_SPEED = 0.5F;
	public static final float MAX_SPEED = 2.0F;

	/**
	 * copy() does not carry this over, so each copy, including the right part of a split, gets a
	 * fresh id from this initializer.
	 */
	public String id = UUID.randomUUID().toString();
	/** File name inside the audio library. */
	public String file = "";
	/** Timeline start tick (inclusive). */
	public int start;
	/** Source span start, in ticks of the source recording. */
	public double in;
	/** Source span end, in ticks; exclusive bound <em>in source at 1.0 speed</em>. */
	public double out;
	public float volume = 1.0F;
	/** Fades, in whole ticks: the fade-in starts at the clip's first tick. */
	public int fadeIn;
	public int fadeOut;
	/** Repeat the source span until {@link #length} ticks (see class doc). */
	public boolean loop;
	/** Looped timeline length in ticks (only used when {@link #loop} is on). */
	public int length;
	/** Position inside the source span at which a looped clip starts, taken modulo
	 * the span length. */
	public double offset;
	/** Playback speed, {@link #MIN_SPEED}..{@link #MAX_SPEED}. */
	public float speed = 1.0F;
	/** One of {@link #FADE_CURVES}. */
	public String fadeCurve = LINEAR;

	public static final String LINEAR = "LINEAR";
	public static final String EQUAL_POWER = "EQUAL_POWER";
	public static final String EXPONENTIAL = "EXPONENTIAL";
	public static final String[] FADE_CURVES = { LINEAR, EQUAL_POWER, EXPONENTIAL };

	/** Exponential curve steepness. */
	private static final double EXP_RANGE = Math.pow(10.0, 2.4);

	public AudioClip() {}

	/**
	 * The whole source becomes the span and speed stays 1, so the clip lasts sourceTicks timeline
	 * ticks.
	 */
	public AudioClip(String file, int start, double sourceTicks) {
		this.file = file;
		this.start = start;
		this.in = 0.0;
		this.out = sourceTicks;
	}

	/** The playback speed, clamped to {@link #MIN_SPEED}..{@link #MAX_SPEED}. */
	public float speed() {
		// A NaN or infinite speed falls back to 1 instead of being clamped, so length() never
		// divides by a non-finite value.
		return Float.isFinite(speed) ? Math.max(MIN_SPEED, Math.min(MAX_SPEED, this.speed)) : 1.0F;
	}

	/** The source-material span in ticks before speed and looping ({@code out - in}). */
	public double span() {
		return Math.max(0.0, this.out - this.in);
	}

	/** The clip's length on the timeline, in ticks. A looped clip plays its
	 * {@link #length}; otherwise the span compressed or stretched by {@link #speed}. */
	public double length() {
		// A span of 40 source ticks at speed 2 lasts 20 ticks. A looped clip never reports less
		// than 1 tick.
		return this.loop ? Math.max(1, this.length) : this.span() / speed();
	}

	/** The exclusive end tick on the timeline. */
	public double end() {
		return this.start + this.length();
	}

	/** Whether the timeline tick {@code t} falls inside this clip. */
	public boolean covers(double t) {
		return t >= this.start && t < this.end();
	}

	/** The source tick played at timeline tick {@code t}, or NaN outside the clip.
	 * Looped clips slide the span by speed × elapsed, modulo its length. */
	public double sourceAt(double t) {
		double o = t - this.start;
		if (o < 0 || o >= this.length()) return Double.NaN;
		// One-shot example: in 100, speed 0.5, ten ticks in reads source tick 105.
		if (!this.loop) return this.in + o * speed();
		double span = this.span();
		// An empty looped span has no position to wrap into, so it reports NaN, the same as a tick
		// outside the clip.
		return span <= 0 ? Double.NaN : this.in + floorMod(this.offset + o * speed(), span);
	}

	/** The playback-gain multiplier of the tick at offset {@code o} from the clip
	 * start: the lower of the fade-in and fade-out ramps, shaped by
	 * {@link #fadeCurve}. */
	public float fadeGain(double o) {
		double gain = 1.0;
		if (this.fadeIn > 0 && o < this.fadeIn) gain = Math.max(0.0, o / this.fadeIn);
		double left = this.length() - o;
		if (this.fadeOut > 0 && left < this.fadeOut) {
			gain = Math.min(gain, Math.max(0.0, left / this.fadeOut));
		}
		// an unfaded span plays at exactly unity
		return gain >= 1.0 ? 1.0F : (float) shape(this.fadeCurve, gain);
	}

	/** Remaps a linear ramp position through {@code curve}: {@code LINEAR} is the
	 * identity, {@code EQUAL_POWER} a quarter-sine keeping the sum of squares at 1
	 * across two overlapping fades, {@code EXPONENTIAL} an exponential curve. */
	public static double shape(String curve, double x) {
		// Clamping first makes every curve map 0 to 0 and 1 to 1. At x 0.5, linear gives 0.5,
		// equal power about 0.707 and exponential about 0.059.
		if (x <= 0.0) return 0.0;
		if (x >= 1.0) return 1.0;
		if (EQUAL_POWER.equals(curve)) return Math.sin(x * Math.PI * 0.5);
		if (EXPONENTIAL.equals(curve)) return (Math.pow(EXP_RANGE, x) - 1.0) / (EXP_RANGE - 1.0);
		return x;
	}

	public AudioClip copy() {
		AudioClip c = new AudioClip();
		c.file = this.file;
		c.start = this.start;
		c.in = this.in;
		c.out = this.out;
		c.volume = this.volume;
		c.fadeIn = this.fadeIn;
		c.fadeOut = this.fadeOut;
		c.loop = this.loop;
		c.length = this.length;
		c.offset = this.offset;
		c.speed = this.speed;
		c.fadeCurve = this.fadeCurve;
		return c;
	}

	/**
	 * Splits this clip at {@code tick}, returning the right part (or null if the cut
	 * would leave an empty side). For a looped clip the right part gets the remaining
	 * length and an offset that continues at the same source position; a one-shot
	 * clip splits its source span. The left part keeps the fade-in, the right part
	 * the fade-out, both trimmed to fit their lengths.
	 */
	public AudioClip splitAt(int tick) {
		double o = tick - this.start;
		// Each side must keep at least one tick, so the cut has to be a full tick after the start
		// and more than half a tick before the end.
		if (o < 1 || tick >= this.end() - 0.5) return null;
		AudioClip right = copy();
		right.start = tick;
		right.fadeIn = 0; // the fade-in belongs to the left part
		if (this.loop) {
			int total = Math.max(1, this.length);
			// Looped example: length 100, offset 0, speed 2, span 30, cut 10 ticks in gives the
			// left part 10 ticks and the right part 90 ticks with offset 20.
			this.length = (int) o;
			right.length = total - (int) o;
			double span = this.span();
			right.offset = span <= 0 ? 0 : floorMod(this.offset + o * speed(), span);
		} else {
			// One-shot example: in 0, speed 2, cut 10 ticks in ends the left span at source tick
			// 20, where the right span begins. The right part still keeps the old out from copy().
			this.out = this.in + o * speed();
			right.in = this.out;
		}
		this.fadeOut = 0; // the fade-out belongs to the right part
		this.clampFades();
		right.clampFades();
		return right;
	}

	/** Keeps fades inside the clip: fadeIn fits the length, fadeOut fits the rest. */
	public void clampFades() {
		// Fades are whole ticks, so the length is floored. Length 10 with fadeIn 8 and fadeOut 5
		// leaves fadeOut at 2.
		int len = (int) Math.floor(this.length());
		this.fadeIn = Math.max(0, Math.min(this.fadeIn, len));
		this.fadeOut = Math.max(0, Math.min(this.fadeOut, len - this.fadeIn));
	}

	/** Repairs a freshly deserialized clip against hand/corruption-edited values:
	 * a missing id is regenerated, spans are ordered, ranges clamped. */
	public void normalize() {
		if (this.id == null || this.id.isBlank()) this.id = UUID.randomUUID().toString();
		if (this.file == null) this.file = "";
		if (!EQUAL_POWER.equals(this.fadeCurve) && !EXPONENTIAL.equals(this.fadeCurve)) {
			this.fadeCurve = LINEAR;
		}
		if (!Double.isFinite(this.in) || this.in < 0) this.in = 0.0;
		if (!Double.isFinite(this.out) || this.out < this.in) this.out = this.in;
		if (!Double.isFinite(this.offset)) this.offset = 0.0;
		// The comparisons are negated so that a NaN volume, which fails both, is reset too.
		if (!(this.volume >= 0.0F) || !(this.volume <= 4.0F)) this.volume = 1.0F;
		// The clamped speed is written back so the field itself ends up in range.
		this.speed = speed();
		this.start = Math.max(0, this.start);
		this.length = Math.max(1, this.length);
		this.clampFades();
	}

	/** {@code value mod modulus}, always in {@code [0, modulus)}. */
	static double floorMod(double value, double modulus) {
		// Java's % keeps the dividend's sign, so -5 % 30 is -5, which this shifts to 25.
		double r = value % modulus;
		return r < 0 ? r + modulus : r;
	}
}
