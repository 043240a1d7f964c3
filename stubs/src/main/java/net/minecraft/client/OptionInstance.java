// Stand-in for the host's OptionInstance: one option value, written from the mod's calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // No validation or change callback, unlike Minecraft.
        this.value = value;
    }
}
