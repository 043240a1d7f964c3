/*
 * Sets up the client side of the mod in one call to init, which registers the config screen
 * factory on the mod container, then forces static initialization of every class in PRELOADED,
 * then hands each class in SUBSCRIBERS, in array order, to subscribe. subscribe looks at the event
 * type each handler takes and registers the class on the mod bus, on the game bus, or handler by
 * handler on both. The class keeps no state beyond the two fixed class arrays.
 */
package com.sytelix.justreplay.neoforge;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.audio.AudioPlayer;
import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.JRConfigScreen;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;

import java.lang.reflect.Method;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side NeoForge setup, isolated in its own class so the server/dedicated-server never load
 * these classes.
 */
final class NeoForgeClient {

    /** Event subscriber classes, in registration order. */
    private static final Class<?>[] SUBSCRIBERS = {
            NeoForgeClientEvents.GameEvents.class,
            NeoForgeClientEvents.ModEvents.class,
            NeoForgeEditorEvents.GameEvents.class,
    };

    /** Classes eagerly initialized before the subscribers are registered. */
    private static final Class<?>[] PRELOADED = {
            ReplayCompat.Events.class,
            PathRenderer.class,
            SkinLibrary.class,
            AudioPlayer.class,
            FxEngine.class,
            ModelRenderer.class,
            OverlayRenderer.class,
            EntityTool.class,
            OverlayPlacementTool.class,
            PlacementTool.class,
    };

    private NeoForgeClient() {
    }

    static void init(IEventBus modBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new JRConfigScreen(parent));

        // force static initialization of the preloaded classes
        for (Class<?> type : PRELOADED) {
            // Every preloaded class is initialized before any subscriber is registered, so their
            // static setup has run before the first event can reach a handler.
            initialize(type);
        }
        for (Class<?> type : SUBSCRIBERS) {
            subscribe(type, modBus);
        }
    }

    private static void initialize(Class<?> type) {
        try {
            // Passing true runs the class's static initializers; holding a Class literal alone
            // does not, so a plain reference to type would not have the same effect.
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an unchecked one so a failure aborts init
            // instead of being passed over.
            throw new IllegalStateException(e);
        }
    }

    private static void subscribe(Class<?> type, IEventBus modBus) {
        initialize(type);
        // register the whole class on one bus, or each method on the bus its event belongs to
        boolean onModBus = false;
        boolean onGameBus = false;
        // The first pass only classifies. A handler counts toward the mod bus when its event type
        // implements IModBusEvent, and toward the game bus otherwise. A class with no annotated
        // methods leaves both flags false and is registered whole on the game bus.
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
            // Precondition: every @SubscribeEvent method declares its event as its first
            // parameter.
            boolean mod = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]);
            onModBus |= mod;
            onGameBus |= !mod;
        }
        // Example: a class whose handlers all take game events leaves onModBus false and is
        // registered whole on NeoForge.EVENT_BUS. A class whose handlers all take mod-bus events
        // goes whole to modBus.
        if (!onModBus) {
            NeoForge.EVENT_BUS.register(type);
        } else if (!onGameBus) {
            modBus.register(type);
        } else {
            // The mixed case: the annotated methods are classified again and each is routed
            // separately.
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
                boolean mod = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]);
                (mod ? modBus : NeoForge.EVENT_BUS).register(method);
            }
        }
    }
}
