package com.sytelix.justreplay.editor;

import java.util.List;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Resolves the hidden-part mask for an entity (an actor's
 * {@link ActorManager#hiddenParts} or a recorded entity's
 * {@link EntityEdits} override) and applies it to player model parts,
 * hiding each limb together with its outer layer.
 */
public final class BodyParts {

    /**
     * Each part uses one distinct bit. ALL (0x3F) is the union of all six.
     */
    public static final int HEAD = 0x01;
    public static final int BODY = 0x02;
    public static final int LEFT_ARM = 0x04;
    public static final int RIGHT_ARM = 0x08;
    public static final int LEFT_LEG = 0x10;
    public static final int RIGHT_LEG = 0x20;
    public static final int ALL = 0x3F;

    /** Part bitmask + key pair. */
    public record Part(int bit, String key) {}

    public static final List<Part> PARTS = List.of(
        new Part(HEAD, "head"),
        new Part(BODY, "body"),
        new Part(LEFT_ARM, "left_arm"),
        new Part(RIGHT_ARM, "right_arm"),
        new Part(LEFT_LEG, "left_leg"),
        new Part(RIGHT_LEG, "right_leg")
    );

    private BodyParts() {
    }

    /** The hidden-part mask for {@code entity} (actor or recorded), 0 = none or unknown. */
    public static int hidden(Entity entity) {
        if (ActorManager.isActorEntity(entity)) {
            return ActorManager.hiddenParts(entity);
        }
        // Outside the client side, non-actor entities always report no hidden parts.
        if (!entity.level().isClientSide()) {
            return 0;
        }
        ReplayProject.EntityEdit edit = EntityEdits.editOf(entity);
        // Masked with ALL so that bits beyond the six parts are ignored.
        return edit == null ? 0 : edit.hiddenParts & ALL;
    }

    /** Hides the parts named in {@code mask} on a player model. */
    public static void apply(PlayerModel model, int mask) {
        // This only ever sets visible to false. Parts outside the mask keep whatever visibility
        // they already had.
        if ((mask & HEAD) != 0) {
            model.head.visible = false;
            model.hat.visible = false;
        }
        if ((mask & BODY) != 0) {
            model.body.visible = false;
            model.jacket.visible = false;
        }
        if ((mask & LEFT_ARM) != 0) {
            model.leftArm.visible = false;
            model.leftSleeve.visible = false;
        }
        if ((mask & RIGHT_ARM) != 0) {
            model.rightArm.visible = false;
            model.rightSleeve.visible = false;
        }
        if ((mask & LEFT_LEG) != 0) {
            model.leftLeg.visible = false;
            model.leftPants.visible = false;
        }
        if ((mask & RIGHT_LEG) != 0) {
            model.rightLeg.visible = false;
            model.rightPants.visible = false;
        }
    }

    /** True when {@code arm} of {@code entity} is hidden. */
    public static boolean armHidden(Entity entity, HumanoidArm arm) {
        int mask = hidden(entity);
        // LEFT maps to LEFT_ARM and anything else maps to RIGHT_ARM.
        return mask != 0 && (mask & (arm == HumanoidArm.LEFT ? LEFT_ARM : RIGHT_ARM)) != 0;
    }
}
