package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives GeckoLib entity animations off the replay clock: the frame time computed in
 * {@code handleAnimations} is passed through {@link ReplayCompat} when the animatable is an entity.
 *
 * <p>The method is matched on its descriptor, with GeckoLib's types coerced to {@code Object}.
 */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.model.GeoModel", remap = false)
public abstract class GeckoLibModelMixin {

    /** {@code handleAnimations(animatable, instanceId, AnimationState<>, partialTick)}. */
    @Unique private static final String justreplay$HANDLE_ANIMATIONS =
        "handleAnimations(Lsoftware/bernie/geckolib/animatable/GeoAnimatable;"
            + "JLsoftware/bernie/geckolib/animation/AnimationState;F)V";

    /** GeoReplacedEntity, resolved on first use; {@code Void} when it cannot be loaded. */
    @Unique private static Class<?> justreplay$replacedEntity;
    /**
     * True while the animatable in flight is an entity or a replaced entity.
     */
    @Unique private static boolean justreplay$onEntity;

    /**
     * Reads whether the animatable in flight is an entity, for the replacement below.
     */
    @Inject(method = justreplay$HANDLE_ANIMATIONS, at = @At("HEAD"), require = 0, remap = false)
    private void justreplay$readAnimatable(
        @Coerce Object animatable, long instanceId, @Coerce Object state, float partialTick, CallbackInfo ci) {
        // A static field carries this value from HEAD to the STORE handler within one call. A
        // nested handleAnimations call would overwrite it.
        justreplay$onEntity = animatable instanceof Entity
            || justreplay$isReplacedEntity(animatable);
    }

    /**
     * Replaces GeckoLib's computed frame time with the replay clock's time for entities.
     */
    @ModifyVariable(method = justreplay$HANDLE_ANIMATIONS, at = @At("STORE"), ordinal = 0, require = 0, remap = false)
    private double justreplay$replayFrameTime(double clientFrameTime) {
        // ordinal 0 targets the first double local stored in the method. The replay time applies
        // only to entities and only when isSameThread on Minecraft.getInstance() holds.
        return justreplay$onEntity && Minecraft.getInstance().isSameThread()
            ? ReplayCompat.geckoEntityFrameTime(clientFrameTime) : clientFrameTime;
    }

    /**
     * Checks for {@code GeoReplacedEntity}, resolving the class by name at runtime.
     */
    @Unique
    private static boolean justreplay$isReplacedEntity(Object animatable) {
        // Null means not yet resolved. Void.class records a failed load, so the lookup is never
        // retried, and isInstance is then false for every animatable.
        if (justreplay$replacedEntity == null) {
            try {
                // The first caller's class loader fixes the result for all later calls. Passing
                // false loads the class without running its static initialiser.
                justreplay$replacedEntity = Class.forName(
                    "software.bernie.geckolib.animatable.GeoReplacedEntity",
                    false,
                    animatable.getClass().getClassLoader());
            } catch (ReflectiveOperationException e) {
                justreplay$replacedEntity = Void.class;
            } catch (LinkageError e) {
                justreplay$replacedEntity = Void.class;
            }
        }
        return justreplay$replacedEntity.isInstance(animatable);
    }
}
