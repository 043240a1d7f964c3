// Stand-in for the host's EquipmentSlot: where an entity holds or wears an item, written from the mod's calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
