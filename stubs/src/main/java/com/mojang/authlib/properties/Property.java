// Stand-in for the host's Property: one signed profile property, written from the mod's calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
