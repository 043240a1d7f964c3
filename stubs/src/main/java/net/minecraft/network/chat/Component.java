// Stand-in for the host's Component: a text made of contents and appended parts, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {

    ComponentContents getContents();

    /** The parts appended after the contents. */
    List<Component> getSiblings();

    /** The plain text, translatable keys resolved through the language file. */
    String getString();

    MutableComponent copy();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
