/*
 * Gives read access to the client level's table of map data, keyed by map id.
 */
package com.sytelix.justreplay.mixin;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the level's MapItemSavedData table.
 */
@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {

    /**
     * The returned map is the level's own field, so changes made through it go into the level.
     */
    @Accessor("mapData")
    Map<MapId, MapItemSavedData> justreplay$getMapData();
}
