package com.sytelix.justreplay.client.hook;

import com.sytelix.justreplay.client.JustReplayClient;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Points d'entrée statiques qui relaient vers
 * {@link com.sytelix.justreplay.client.JustReplayClient} et les outils de placement.
 */
public final class ClientHooks {

    private ClientHooks() {
    }

    public static void registerKeys(Consumer<KeyMapping> registrar) {
        JustReplayClient.registerKeys(registrar);
    }

    /**
     * The registrar receives an identifier and a HudLayer for each layer.
     */
    public static void registerGuiLayers(BiConsumer<Identifier, HudLayer> registrar) {
        JustReplayClient.registerGuiLayers(registrar);
    }

    public static boolean hidesNameTag(Entity entity) {
        return JustReplayClient.hidesNameTag(entity);
    }

    public static void onClientTickPre() {
        JustReplayClient.onTickPre();
    }

    /**
     * The post-tick hook maps to onTick, and the pre-tick hook maps to onTickPre.
     */
    public static void onClientTickPost() {
        JustReplayClient.onTick();
    }

    public static void onLoggingIn(Connection connection) {
        JustReplayClient.onLoggingIn(connection);
    }

    public static void onLoggingOut(Connection connection) {
        JustReplayClient.onLoggingOut(connection);
    }

    public static boolean hidesGuiLayer(boolean replayLayer, boolean chatLayer) {
        return JustReplayClient.hidesGuiLayer(replayLayer, chatLayer);
    }

    public static void onFramePre(float partialTick) {
        JustReplayClient.onRenderFramePre(partialTick);
    }

    public static void onFramePost(float partialTick) {
        JustReplayClient.onRenderFramePost(partialTick);
    }

    public static boolean locksFovModifier() {
        return JustReplayClient.locksFovModifier();
    }

    public static Float cameraRoll() {
        return JustReplayClient.cameraRoll();
    }

    /** FOV fourni par {@link JustReplayClient#cameraFov}. */
    public static Double cameraFov(boolean usedConfiguredFov) {
        return JustReplayClient.cameraFov(usedConfiguredFov);
    }

    /** Indique si l'ouverture de cet écran est annulée (voir {@link JustReplayClient#cancelsScreen}). */
    public static boolean cancelsScreen(Screen screen) {
        return JustReplayClient.cancelsScreen(screen);
    }

    /**
     * Greffe à l'ouverture d'un écran : si le replay ne l'annule pas, chaque outil est averti
     * de l'ouverture et l'un d'eux peut l'annuler.
     */
    public static boolean cancelsScreenOpening(Screen screen) {
        // The || is evaluated after the | chain, so if the replay cancels, no tool is notified.
        // Otherwise every tool is told, even when an earlier one cancels.
        return cancelsScreen(screen)
                || com.sytelix.justreplay.gui.EntityTool.onScreenOpening(screen)
                | com.sytelix.justreplay.gui.OverlayPlacementTool.onScreenOpening(screen)
                | com.sytelix.justreplay.gui.PlacementTool.onScreenOpening(screen);
    }

    /** Indique si le tick de cette entité est annulé. */
    public static boolean cancelsEntityTick(Entity entity) {
        return JustReplayClient.cancelsEntityTick(entity);
    }

    /** Indique si l'attaque du joueur est annulée. */
    public static boolean cancelsAttack() {
        return JustReplayClient.cancelsAttack();
    }

    /** Indique si la surbrillance de bloc est annulée. */
    public static boolean cancelsBlockHighlight() {
        return JustReplayClient.cancelsBlockHighlight();
    }

    /** Indique si le son est joué. */
    public static boolean onSound(net.minecraft.client.resources.sounds.SoundInstance sound) {
        return JustReplayClient.onPlaySound(sound);
    }

    /**
     * Même décision, sous forme de son à jouer : celui rendu par {@code AudioPlayer}, ou
     * {@code null} s'il est bloqué.
     */
    public static net.minecraft.client.resources.sounds.SoundInstance filterSound(
            net.minecraft.client.resources.sounds.SoundInstance sound) {
        // AudioPlayer is consulted only for sounds that onSound lets through. Blocked sounds
        // return null.
        return onSound(sound)
                ? com.sytelix.justreplay.editor.audio.AudioPlayer.onPlaySound(sound)
                : null;
    }

    /** Transmet le clic à chaque outil ; vrai si l'un d'eux l'intercepte. */
    public static boolean cancelsMouse(int button, int action) {
        // The | operator is used instead of ||, so every tool receives the click even after one
        // intercepts it.
        return com.sytelix.justreplay.gui.EntityTool.onMouse(button, action)
                | com.sytelix.justreplay.gui.OverlayPlacementTool.onMouse(button, action)
                | com.sytelix.justreplay.gui.PlacementTool.onMouse(button, action);
    }

    /** Transmet la molette à chaque outil ; vrai si l'un d'eux l'intercepte. */
    public static boolean cancelsScroll(double dx, double dy) {
        // As with clicks, every tool receives the scroll, and the result is true if any tool
        // intercepts it.
        return com.sytelix.justreplay.gui.EntityTool.onScroll(dx, dy)
                | com.sytelix.justreplay.gui.OverlayPlacementTool.onScroll(dx, dy)
                | com.sytelix.justreplay.gui.PlacementTool.onScroll(dx, dy);
    }

    /** Laisse {@link JustReplayClient} ajouter ses widgets à l'écran initialisé. */
    public static void onScreenInit(net.minecraft.client.gui.screens.Screen screen, Consumer<net.minecraft.client.gui.components.AbstractWidget> addWidget) {
        JustReplayClient.onScreenInit(screen, addWidget);
    }
}
