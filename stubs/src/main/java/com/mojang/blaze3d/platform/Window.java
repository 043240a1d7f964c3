// Stand-in for the host's Window: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.platform;

public class Window {
}
