/*
 * Registry ids by registry name, each table mapping numeric ids to entry names plus aliases.
 */
package com.sytelix.justreplay.format;

import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.util.Map;

import net.minecraft.resources.Identifier;

public record RegistryIdMap(Map<Identifier, RegistryIdMap.Table> tables) {

    public record Table(Int2ObjectSortedMap<Identifier> ids, Map<Identifier, Identifier> aliases) {}

}
