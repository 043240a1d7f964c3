// Stand-in for the host's ConstantFloat: a float provider that always gives one value, written from the mod's calls.
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) {
    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }
}
