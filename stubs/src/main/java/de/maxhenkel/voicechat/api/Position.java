// Stand-in for the host's Position: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api;

public class Position {
}
