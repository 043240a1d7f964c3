// Stand-in for the host's IdMapper: a dense id <-> value table, written from the mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.iterator();
    }
}
