// Stand-in for the host's EntityType: a kind of entity, its size and how to make one, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Allay;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Horse;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);

    static {
        register("allay", Allay::new, 0.35F, 0.6F);
        register("bat", Bat::new, 0.5F, 0.9F);
        register("blaze", Blaze::new, 0.6F, 1.8F);
        register("cat", Cat::new, 0.6F, 0.7F);
        register("chicken", Chicken::new, 0.4F, 0.7F);
        register("cow", Cow::new, 0.9F, 1.4F);
        register("creeper", Creeper::new, 0.6F, 1.7F);
        register("ender_dragon", EnderDragon::new, 16.0F, 8.0F);
        register("enderman", Enderman::new, 0.6F, 2.9F);
        register("falling_block", FallingBlockEntity::new, 0.98F, 0.98F);
        register("fox", Fox::new, 0.6F, 0.7F);
        register("ghast", Ghast::new, 4.0F, 4.0F);
        register("hoglin", Hoglin::new, 1.3965F, 1.4F);
        register("horse", Horse::new, 1.3965F, 1.6F);
        register("iron_golem", IronGolem::new, 1.4F, 2.7F);
        register("minecart", Minecart::new, 0.98F, 0.7F);
        register("phantom", Phantom::new, 0.9F, 0.5F);
        register("pig", Pig::new, 0.9F, 0.9F);
        register("piglin", Piglin::new, 0.6F, 1.95F);
        register("pillager", Pillager::new, 0.6F, 1.95F);
        register("ravager", Ravager::new, 1.95F, 2.2F);
        register("sheep", Sheep::new, 0.9F, 1.3F);
        register("skeleton", Skeleton::new, 0.6F, 1.99F);
        register("vex", Vex::new, 0.4F, 0.8F);
        register("villager", Villager::new, 0.6F, 1.95F);
        register("warden", Warden::new, 0.9F, 2.9F);
        register("witch", Witch::new, 0.6F, 1.95F);
        register("wither", WitherBoss::new, 0.9F, 3.5F);
        register("wolf", Wolf::new, 0.6F, 0.85F);
        register("zoglin", Zoglin::new, 1.3965F, 1.4F);
        register("zombie", Zombie::new, 0.6F, 1.95F);
    }

    private final String name;
    private final Factory<T> factory;
    private final float width;
    private final float height;

    private EntityType(String name, Factory<T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(name, factory, width, height));
    }

    /** The type named by an id such as "minecraft:zombie" or "zombie". */
    public static Optional<EntityType<?>> byString(String id) {
        // Only the types registered above resolve here; any other well-formed id gives empty,
        // whereas the game's registry knows every type.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }

    /** A new entity of this type in level, or null for types the stand-in cannot make. */
    public T create(Level level, EntitySpawnReason reason) {
        // The game also gives null when the type's feature is not enabled in the level; here there
        // is no such check, and the spawn reason is ignored.
        return factory == null ? null : factory.create(this, level);
    }

    public Component getDescription() {
        return Component.translatable("entity.minecraft." + name);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }

    private interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
