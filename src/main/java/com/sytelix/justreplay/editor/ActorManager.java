package com.sytelix.justreplay.editor;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.model.ModelLibrary;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.record.PlayerInfoPackets;
import com.sytelix.justreplay.replay.ReplaySession;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringUtil;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns the project's actors as client-side entities with stable negative ids and animates them each tick.
 * A player actor spawns a {@link RemotePlayer}; its skin comes from a custom skin file, or from the account of
 * its name, fetched on a background executor by a throttled lookup that is retried once on failure.
 */
public final class ActorManager {

    private final ReplaySession session;
    private final Map<String, Entity> spawned = new HashMap<>(); // actor id -> entity

    /** Entity ids of actors whose name tag is hidden. */
    private static final java.util.Set<Integer> HIDDEN_NAMES = new java.util.HashSet<>();

    /** Entity ids of player actors rendered without their skin layers. */
    private static final java.util.Set<Integer> NO_SKIN_LAYERS = new java.util.HashSet<>();

    /** Entity id → mask of hidden player model parts. */
    private static final java.util.Map<Integer, Integer> HIDDEN_PARTS = new java.util.HashMap<>();

    /** Stable negative entity id per actor, kept across respawns and dropped when the actor is removed. */
    private final Map<String, Integer> ids = new HashMap<>();

    /** Entity id → actor, read for the per-actor render scale. */
    private static final java.util.Map<Integer, com.sytelix.justreplay.editor.ReplayProject.ActorData> SCALED =
        new java.util.HashMap<>();

    /** Entity id → actor whose skin comes from a skin file or from skin changes. */
    private static final java.util.Map<Integer, com.sytelix.justreplay.editor.ReplayProject.ActorData> CUSTOM_SKINS =
        new java.util.HashMap<>();

    /** Most lookups started per tick. */
    private static final int LOOKUPS_PER_TICK = 2;
    /** Delay before the single retry of a failed lookup. */
    private static final long LOOKUP_RETRY_MS = 5000;

    /** The background skin lookup of one actor — see {@link #resolveProfile}. */
    private static final class Lookup {
        final String actorId;
        final String name;
        /** Fetch attempts made so far; at most one retry ({@link #LOOKUP_RETRY_MS} apart). */
        int attempt;
        /** Earliest time ({@link net.minecraft.util.Util#getMillis()}) a queued retry may start. */
        long notBefore;
        /** The account UUID from a first attempt that resolved a profile without textures; the retry
         *  then fetches by id instead of by name. */
        UUID knownId;
        boolean done;
        /** The fetched profile, set once a lookup found textures. */
        Optional<GameProfile> result = Optional.empty();

        Lookup(String actorId, String name) {
            this.actorId = actorId;
            this.name = name;
        }
    }

    /** Skin lookups waiting for {@link #pumpLookups}, and every lookup by actor id. */
    private final java.util.List<Lookup> lookupQueue = new java.util.ArrayList<>();
    private final Map<String, Lookup> lookups = new HashMap<>();

    /** Resolved profile per actor. */
    private final Map<String, GameProfile> profiles = new HashMap<>();
    /**
     * Ids count down from -1000: the first actor gets -1000, the next -1001. isActorEntity depends
     * on every actor id staying at or below -1000.
     */
    private int nextId = -1000;
    /** Actors whose entity creation threw — not retried (and logged) every tick. */
    private final Set<String> failed = new HashSet<>();

    /** Applies each actor's clips to its entity. */
    private final ActorAnimator animator = new ActorAnimator();

    /** The transient spot preview: the actor pinned to a spot. Null when no preview is active. */
    private String previewId;
    private ActorPlacement.Spot preview;

    public ActorManager(ReplaySession session) {
        this.session = session;
    }

    /** Pin one actor to a spot for the transient move preview. */
    public void setPreview(ReplayProject.ActorData actor, ActorPlacement.Spot spot) {
        this.previewId = actor.id;
        this.preview = spot;
        showPreview();
    }

    /** Stop pinning — the actor goes back to the timeline. */
    public void clearPreview() {
        previewId = null;
        preview = null;
    }

    /** Re-pin the preview entity to the preview spot, if a preview is active and its entity is live. */
    public void showPreview() {
        if (previewId == null || preview == null) {
            return;
        }
        Entity entity = spawned.get(previewId);
        if (entity == null || entity.isRemoved()) {
            return;
        }
        ActorAnimator.showPreview(
            entity, preview.x(), preview.y(), preview.z(), preview.yaw(), preview.pose());
    }

    /**
     * The actor whose spawned entity is hit by the ray from {@code from} to {@code to}, or {@code null}.
     * Returns the nearest hit; a model actor's box is grown by its model scale.
     */
    public ReplayProject.ActorData pick(Vec3 from, Vec3 to) {
        ReplayProject.ActorData best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ReplayProject.ActorData actor : session.project().actors) {
            Entity entity = spawned.get(actor.id);
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            // Grown by 0.15 on every side so that small entities are easier to hit.
            AABB box = entity.getBoundingBox().inflate(0.15);
            if (actor.isModel()) {
                // AABB.inflate grows both sides of each axis. At modelScale 3 the box grows by 1.0
                // on x and z and by 2.0 on y. Scales at or below 1 add nothing.
                box = box.inflate(
                    Math.max(0, actor.modelScale - 1.0) * 0.5,
                    Math.max(0, actor.modelScale - 1.0),
                    Math.max(0, actor.modelScale - 1.0) * 0.5);
            }
            // A ray that starts inside the box counts as a hit at distance 0, so it wins over
            // every other actor.
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isEmpty()) {
                continue;
            }
            double d = hit.get().distanceToSqr(from);
            if (d < bestDistance) {
                bestDistance = d;
                best = actor;
            }
        }
        return best;
    }

    /** True for one of our spawned actor entities: their ids come from {@link #nextId} and start at -1000. */
    public static boolean isActorEntity(Entity entity) {
        return entity.getId() <= -1000;
    }

    /** The live entity currently backing {@code actor}, or {@code null} while it is not spawned. */
    public Entity entityOf(ReplayProject.ActorData actor) {
        return spawned.get(actor.id);
    }

    /** Discard one actor's live entity and cached profile so the next {@link #tick} respawns it from the
     *  current project data, reloading its skin file and model. */
    public void refresh(ReplayProject.ActorData actor) {
        // Clearing the failed mark gives a previously broken actor one new spawn attempt on the
        // next tick.
        failed.remove(actor.id);
        Entity entity = spawned.remove(actor.id);
        if (entity != null) {
            forgetEntity(entity);
            if (Minecraft.getInstance().level != null) {
                Minecraft.getInstance().level.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        profiles.remove(actor.id);
        // Dropping the lookup makes any queued or running lookup for this actor stale. pumpLookups
        // and complete compare by identity and then ignore it.
        lookups.remove(actor.id);
        animator.forget(actor);
        if (actor.hasSkinFile()) {
            SkinLibrary.reload(actor.skin);
        }
        if (actor.isModel()) {
            ModelLibrary.reload(actor.model);
        }
    }

    /** Mask of the hidden model parts of an actor entity, 0 when none. */
    public static int hiddenParts(Entity entity) {
        Integer mask = HIDDEN_PARTS.get(entity.getId());
        return mask == null ? 0 : mask;
    }

    /** Render scale of one actor entity; 1 for any other entity. */
    public static float renderScale(Entity entity) {
        if (!isActorEntity(entity)) {
            return 1f;
        }
        ReplayProject.ActorData actor = SCALED.get(entity.getId());
        // The actor object is stored rather than its scale, so scale edits show without a respawn.
        return actor == null ? 1f : actor.scale;
    }

    /** True when this actor entity renders without its skin layers. */
    public static boolean hidesSkinLayers(Entity entity) {
        return isActorEntity(entity) && NO_SKIN_LAYERS.contains(entity.getId());
    }

    /** True when this actor entity's name tag is hidden. */
    public static boolean hidesName(Entity entity) {
        return isActorEntity(entity) && HIDDEN_NAMES.contains(entity.getId());
    }

    /**
     * The custom {@link PlayerSkin} an actor entity renders with, or {@code null} to use the profile skin:
     * the skin change active at the current edit time, else the actor's skin file.
     */
    public static PlayerSkin customSkin(Entity entity) {
        if (!isActorEntity(entity)) {
            return null;
        }
        com.sytelix.justreplay.editor.ReplayProject.ActorData actor = CUSTOM_SKINS.get(entity.getId());
        if (actor == null) {
            return null;
        }
        // A skin change applies only when one is active at the edit time, names a file and that
        // file has a texture. Otherwise the actor's own skin file is used, or null.
        if (!actor.skinChanges.isEmpty()) {
            com.sytelix.justreplay.editor.ReplayProject.SkinChange sc =
                com.sytelix.justreplay.editor.ReplayProject.SkinChange.at(
                    actor.skinChanges, com.sytelix.justreplay.editor.EntityEdits.time());
            if (sc != null && !sc.file.isBlank()) {
                PlayerSkin fromFile = fileSkin(sc.file, sc.slim);
                if (fromFile != null) {
                    return fromFile;
                }
            }
        }
        return actor.hasSkinFile() ? fileSkin(actor.skin, actor.slim) : null;
    }

    /** The {@link PlayerSkin} of one skin file, or {@code null} when {@link SkinLibrary} has no texture for it. */
    public static PlayerSkin fileSkin(String file, boolean slim) {
        Identifier skinTexture = SkinLibrary.get(file);
        return skinTexture == null ? null : new PlayerSkin(
            new ClientAsset.ResourceTexture(skinTexture, skinTexture), null, null,
            slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }

    /** Any custom-skin actor spawned? */
    static boolean hasCustomSkins() {
        return !CUSTOM_SKINS.isEmpty();
    }

    /** Drop all actor-skin render bookkeeping. */
    static void clearCustomSkins() {
        CUSTOM_SKINS.clear();
    }

    private static void forgetEntity(Entity entity) {
        HIDDEN_NAMES.remove(entity.getId());
        CUSTOM_SKINS.remove(entity.getId());
        SCALED.remove(entity.getId());
        ActorAnimator.forget(entity);
        ModelRenderer.unregister(entity.getId());
    }

    /**
     * refresh() alone keeps the actor's id for reuse. Dropping it here means the id is never
     * handed out again.
     */
    public void remove(ReplayProject.ActorData actor) {
        refresh(actor);
        ids.remove(actor.id);
    }

    /** Advance every actor one tick: start pending skin lookups, spawn missing actors and animate them. */
    public void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // Lookups start before the spawn loop, and at most LOOKUPS_PER_TICK per tick.
        pumpLookups();
        int cursor = session.playback().cursor();
        boolean paused = session.playback().isPaused();
        for (ReplayProject.ActorData actor : session.project().actors) {
            Entity entity = spawned.get(actor.id);
            // The entity is stale when the level removed it or the level was replaced. Its
            // bookkeeping is dropped before it is respawned below.
            if (entity != null && (entity.isRemoved() || entity.level() != level)) {
                forgetEntity(entity);
                spawned.remove(actor.id);
                entity = null;
            }
            // Hidden actors lose their live entity and skip the rest of the tick.
            if (!actor.visible) {
                if (entity != null) {
                    // refresh() also drops the cached profile and any pending lookup, so a
                    // re-shown actor resolves its skin again.
                    refresh(actor);
                }
                continue;
            }
            if (entity == null || entity.isRemoved() || entity.level() != level) {
                // Don't retry an actor whose creation already threw — that would rebuild/throw/log every single tick.
                if (failed.contains(actor.id)) {
                    continue;
                }
                try {
                    entity = spawn(mc, level, actor);
                } catch (Throwable t) { // a bad entity type or constructor must never crash the editor tick
                    failed.add(actor.id);
                    JustReplay.LOGGER.warn("Actor {} ({}) cannot be spawned: {}", actor.name, actor.type, t.toString());
                    entity = null;
                }
                if (entity == null) {
                    continue;
                }
                spawned.put(actor.id, entity);
            }
            if (actor.isPlayer()) {
                // Checked every tick so that adding or clearing skin changes takes effect without
                // a respawn.
                if (actor.hasSkinFile() || !actor.skinChanges.isEmpty()) {
                    CUSTOM_SKINS.put(entity.getId(), actor);
                } else {
                    CUSTOM_SKINS.remove(entity.getId());
                }
            }
            // Runs every tick while paused too. The animator receives the paused flag.
            animate(actor, entity, cursor, paused);
            // Re-pin the preview entity after it was animated, so it holds the preview spot.
            if (actor.id.equals(previewId)) {
                showPreview();
            }
        }
    }

    /** Create and add the entity of one actor, or return {@code null} when its type cannot be created. */
    private Entity spawn(Minecraft mc, ClientLevel level, ReplayProject.ActorData actor) {
        Entity e;
        if (actor.isPlayer()) {
            GameProfile profile = resolveProfile(actor);
            // Register the profile as player info, replacing any earlier entry for the same id.
            ClientPacketListener conn = mc.getConnection();
            if (conn != null) {
                // Removing the entry first makes the update replace it. The player renderer reads
                // the skin from the info entry for the profile's id, so that entry must carry the
                // current profile.
                conn.handlePlayerInfoRemove(new ClientboundPlayerInfoRemovePacket(List.of(profile.id())));
                conn.handlePlayerInfoUpdate(PlayerInfoPackets.build(conn,
                    List.of(new PlayerInfoPackets.Info(profile.id(), profile, GameType.SURVIVAL, false, 0, null))));
            }
            e = new RemotePlayer(level, profile);
        } else if (actor.isModel()) {
            // A model actor is carried by an invisible armor stand; the model renderer draws the model in its place.
            ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, level);
            // Only the model renderer should be visible, so the stand itself and its base plate
            // are hidden.
            stand.setInvisible(true);
            stand.setNoBasePlate(true);
            e = stand;
        } else {
            Optional<EntityType<?>> type = EntityType.byString(actor.type);
            if (type.isEmpty()) {
                return null;
            }
            try {
                e = type.get().create(level, EntitySpawnReason.LOAD);
            } catch (Throwable t) { // entity constructors can throw for unsupported / missing state
                JustReplay.LOGGER.warn("Cannot create actor of type {}", actor.type, t);
                return null;
            }
            if (e == null) {
                return null;
            }
            if (!actor.name.isBlank()) {
                e.setCustomName(Component.literal(actor.name));
                e.setCustomNameVisible(actor.showName);
            }
        }

        // Stable negative id for this actor, reused on every respawn.
        e.setId(ids.computeIfAbsent(actor.id, k -> nextId--));

        SCALED.put(e.getId(), actor);
        // Only the low six bits are kept. A mask that is zero there leaves no entry, so
        // hiddenParts() returns 0.
        if (actor.isPlayer() && (actor.hiddenParts & BodyParts.ALL) != 0) {
            HIDDEN_PARTS.put(e.getId(), actor.hiddenParts & BodyParts.ALL);
        } else {
            HIDDEN_PARTS.remove(e.getId());
        }
        if (actor.isPlayer() && actor.hideSkinLayers) {
            NO_SKIN_LAYERS.add(e.getId());
        } else {
            NO_SKIN_LAYERS.remove(e.getId());
        }
        if (actor.isPlayer() && !actor.showName) {
            HIDDEN_NAMES.add(e.getId());
        } else {
            HIDDEN_NAMES.remove(e.getId());
        }
        // A non-player actor with a skin file is registered too. A skin change counts only for
        // players.
        if (actor.hasSkinFile() || (actor.isPlayer() && !actor.skinChanges.isEmpty())) {
            CUSTOM_SKINS.put(e.getId(), actor);
        } else {
            CUSTOM_SKINS.remove(e.getId());
        }
        // No gravity, so the entity stays where the animator places it.
        e.setNoGravity(true);

        // Model actors get no equipment: the stand is invisible and the model is drawn in its
        // place.
        if (e instanceof LivingEntity living && !actor.isModel()) {
            equip(living, EquipmentSlot.MAINHAND, actor.mainHand);
            equip(living, EquipmentSlot.OFFHAND, actor.offHand);
            equip(living, EquipmentSlot.HEAD, actor.head);
            equip(living, EquipmentSlot.CHEST, actor.chest);
            equip(living, EquipmentSlot.LEGS, actor.legs);
            equip(living, EquipmentSlot.FEET, actor.feet);
        }

        // Start at the keyframed state at the playhead, else at the local player's position.
        double[] first = Interpolation.actor(actor.keyframes, session.playback().cursor());
        if (first != null) {
            e.snapTo(first[0], first[1], first[2], (float) first[3], (float) first[4]);
        } else if (mc.player != null) {
            e.snapTo(mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot(), 0);
        }
        // The entity is added only after its id and position are set, so the level indexes it
        // under its final id. The model is registered after that.
        level.addEntity(e);
        if (actor.isModel()) {
            ModelRenderer.register(e.getId(), actor);
        }
        return e;
    }

    private static void equip(LivingEntity living, EquipmentSlot slot, String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        Identifier id = Identifier.tryParse(itemId.trim());
        if (id == null) {
            return;
        }
        // Unknown ids are skipped silently.
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        // An id for air, or one missing from the registry, leaves the slot empty.
        if (item != Items.AIR) {
            living.setItemSlot(slot, new ItemStack(item));
        }
    }

    /**
     * Resolve the player actor's GameProfile: a deterministic UUID and the actor's name. Without a skin file and
     * with a valid player name, the account's skin is looked up in the background; until that lookup is done the
     * plain profile is returned uncached.
     */
    private GameProfile resolveProfile(ReplayProject.ActorData actor) {
        GameProfile resolved = profiles.get(actor.id);
        if (resolved != null) {
            return resolved;
        }
        // Deterministic UUID, the same for the actor on every spawn.
        UUID uuid = UUID.nameUUIDFromBytes(("justreplay:actor:" + actor.id).getBytes(StandardCharsets.UTF_8));
        String name = actor.name.isBlank() ? "Actor" : actor.name;
        // For example, a 20-character name keeps only its first 16 characters.
        if (name.length() > 16) {  // profile names are limited to 16 characters
            name = name.substring(0, 16);
        }
        GameProfile profile = new GameProfile(uuid, name);
        // The lookup uses the raw actor name, not the "Actor" fallback or the truncated name. A
        // blank or invalid name never queues a lookup.
        if (!actor.hasSkinFile() && StringUtil.isValidPlayerName(actor.name)) {
            Lookup lookup = lookups.get(actor.id);
            if (lookup == null) {
                lookup = new Lookup(actor.id, actor.name);
                lookups.put(actor.id, lookup);
                lookupQueue.add(lookup);
            }
            // Until the lookup is done, nothing is cached, so the respawn that complete() triggers
            // resolves the profile again.
            if (lookup.done) {
                // Copy the fetched account's properties (its textures) onto the actor's profile.
                if (lookup.result.isPresent()) {
                    // The actor keeps its own UUID and name. Only the fetched properties
                    // (textures) are taken over.
                    profile = new GameProfile(profile.id(), profile.name(), lookup.result.get().properties());
                }
                // Cached after a failed lookup too, so the actor keeps the plain profile and no
                // further lookup is queued.
                profiles.put(actor.id, profile);
            }
            return profile;
        }
        profiles.put(actor.id, profile);
        return profile;
    }

    /** Start at most {@link #LOOKUPS_PER_TICK} queued skin lookups whose retry delay has elapsed. */
    private void pumpLookups() {
        if (lookupQueue.isEmpty()) {
            return;
        }
        long now = Util.getMillis();
        int started = 0;
        java.util.Iterator<Lookup> it = lookupQueue.iterator();
        // The loop stops after LOOKUPS_PER_TICK starts. Lookups still waiting out their retry
        // delay are passed over but stay queued.
        while (it.hasNext() && started < LOOKUPS_PER_TICK) {
            Lookup lookup = it.next();
            // The queued lookup was replaced or dropped by refresh() or remove(), so it is
            // discarded unstarted.
            if (lookups.get(lookup.actorId) != lookup) {
                it.remove(); // the actor was refreshed or removed meanwhile
                continue;
            }
            if (lookup.notBefore > now) {
                continue;
            }
            it.remove();
            start(lookup);
            started++;
        }
    }

    private void start(Lookup lookup) {
        CompletableFuture<Optional<GameProfile>> future;
        try {
            // The first attempt fetches by name. The single retry goes through retryLookup.
            future = lookup.attempt == 0
                ? CompletableFuture.supplyAsync(() -> Minecraft.getInstance().services().profileResolver()
                    .fetchByName(lookup.name), Util.backgroundExecutor())
                : retryLookup(lookup.name, lookup.knownId);
        } catch (Throwable t) { // the lookup must never break the editor tick
            // A synchronous throw becomes a failed future, so complete() still schedules the retry
            // or gives up.
            future = CompletableFuture.failedFuture(t);
        }
        // Completion runs on the client thread; complete() ignores lookups that were replaced meanwhile.
        future.whenComplete((result, error) -> Minecraft.getInstance().execute(
            () -> complete(lookup, result, error)));
    }

    /**
     * The retry fetch: resolves the account id by name unless it is already known, then fetches the signed
     * profile from the session service by id.
     */
    private static CompletableFuture<Optional<GameProfile>> retryLookup(String name, UUID knownId) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.server.Services services = mc.services();
        MinecraftSessionService sessionService = services.sessionService();
        return CompletableFuture.supplyAsync(() -> {
            // A known id skips resolving the name again. An unresolvable name ends the retry with
            // an empty result.
            UUID id = knownId != null ? knownId : services.profileResolver()
                .fetchByName(name).map(GameProfile::id).orElse(null);
            if (id == null) {
                return Optional.<GameProfile>empty();
            }
            // The second argument is true, so the profile is fetched with signed properties.
            com.mojang.authlib.yggdrasil.ProfileResult result = sessionService.fetchProfile(id, true);
            return java.util.Optional.ofNullable(result).map(com.mojang.authlib.yggdrasil.ProfileResult::profile);
        }, Util.backgroundExecutor());
    }

    /**
     * A lookup finished (called on the client thread). A result without textures is re-queued once after
     * {@link #LOOKUP_RETRY_MS}; a result with textures drops the cached profile and the spawned entity so the
     * actor respawns with the skin.
     */
    private void complete(Lookup lookup, Optional<GameProfile> result, Throwable error) {
        if (lookups.get(lookup.actorId) != lookup) {
            return; // the actor was refreshed or removed while the request was running
        }
        // A profile counts as found only when it carries a "textures" property. A resolved account
        // without one is still a failure.
        boolean found = error == null && result != null && result.isPresent()
            && result.get().properties().containsKey("textures");
        // Only the first failure is retried. A second failure falls through and marks the lookup
        // done.
        if (!found && lookup.attempt == 0) {
            lookup.attempt = 1;
            lookup.notBefore = Util.getMillis() + LOOKUP_RETRY_MS;
            // Remember the account a resolved-but-skinless result named, so the retry can fetch it by id.
            if (error == null && result != null && result.isPresent() && result.get().id().version() == 4) {
                lookup.knownId = result.get().id();
            }
            lookupQueue.add(lookup);
            JustReplay.LOGGER.debug("Skin lookup of actor {} failed ({}), retrying in {} ms",
                lookup.name, error != null ? error.toString() : "no skin", LOOKUP_RETRY_MS);
            return;
        }
        // After a failure the lookup stays in lookups, so resolveProfile caches the plain profile
        // and never queues this actor again.
        lookup.done = true;
        if (!found) {
            JustReplay.LOGGER.warn("Cannot fetch the skin of {} for an actor, it keeps the default skin{}",
                lookup.name, error != null ? ": " + error : "");
            return;
        }
        lookup.result = result;
        // Dropping the cached profile and the entity makes the next tick respawn the actor through
        // resolveProfile, this time with the fetched textures.
        profiles.remove(lookup.actorId);
        Entity e = spawned.remove(lookup.actorId);
        if (e != null) {
            forgetEntity(e);
            if (Minecraft.getInstance().level != null) {
                Minecraft.getInstance().level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /** Apply one actor's clips to its entity for this tick. */
    private void animate(ReplayProject.ActorData actor, Entity entity, int cursor, boolean paused) {
        animator.apply(actor, session.project(), entity, cursor, paused);
    }

    /**
     * For a WALK_TO or RUN_TO action without a valid target vector, the local player's position on the ground
     * as {@code "x y z"}; otherwise {@code param} unchanged.
     */
    public static String moveTargetOrDefault(ActionType type, String param) {
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||. The param is returned unchanged unless the type is WALK_TO or
        // RUN_TO, the param is not a valid vector and a local player exists.
        if (type != ActionType.WALK_TO && type != ActionType.RUN_TO || ActorAnimator.parseVector(param) != null
            || mc.player == null) {
            return param;
        }
        // Locale.ROOT forces a decimal point, e.g. "12.50 64.00 -3.25", whatever the user's
        // locale.
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", mc.player.getX(),
            ActorAnimator.groundY(mc.player.getX(), mc.player.getY(), mc.player.getZ()),
            mc.player.getZ());
    }

    /** Remove every spawned actor entity from the level and forget failed spawns. */
    public void clearAll() {
        ClientLevel level = Minecraft.getInstance().level;
        for (Entity e : spawned.values()) {
            if (level != null) {
                level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        // ids, profiles and lookups are kept, so actors spawned again later reuse their ids and
        // resolved skins.
        spawned.clear();
        failed.clear();
    }
}
