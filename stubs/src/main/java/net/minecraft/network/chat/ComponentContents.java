// Stand-in for the host's ComponentContents: what a component shows before its appended parts.
package net.minecraft.network.chat;

public interface ComponentContents {

    String resolve();
}
