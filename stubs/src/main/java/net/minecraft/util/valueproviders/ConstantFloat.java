// Stand-in for the host's ConstantFloat: a plain placeholder written from the mod's calls.
package net.minecraft.util.valueproviders;

public class ConstantFloat {
}
