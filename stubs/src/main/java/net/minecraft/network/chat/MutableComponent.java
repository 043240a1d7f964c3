// Stand-in for the host's MutableComponent: contents, appended parts and a colour, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    /**
     * This is the only part of the host's style kept here; an unset colour is 0, not absent.
     */
    private int color;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.resolve());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents);
        copy.siblings.addAll(siblings);
        copy.color = color;
        return copy;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && siblings.equals(c.siblings) && color == c.color;
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, siblings, color);
    }

    @Override
    public String toString() {
        // This gives the shown text; the host's toString describes contents, style and siblings.
        return getString();
    }
}
