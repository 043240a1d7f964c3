// Stand-in for the host's BrandPayload: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

public class BrandPayload {
}
