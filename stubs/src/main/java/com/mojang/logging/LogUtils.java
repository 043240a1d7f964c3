// Stand-in for the host's LogUtils: a plain placeholder written from the mod's calls.
package com.mojang.logging;

public class LogUtils {
}
