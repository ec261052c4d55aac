/*
 * Blocks capture and release with a crate when a role-name blacklist or an optional plot plugin
 * forbids it, and saves and restores the captured creature's state. Checks run before the vanilla
 * capture logic; a refusal sends the player a chat message, limited to one per cooldown window.
 * While a player holds an empty crate, a per-player tick system keeps a snapshot of the targeted
 * NPC (health, model reference, nameplate, hotbar) in pendingCaptures. While the player holds a
 * full crate, it records nearby NPCs of the captured role in releasePreScans. An inventory-change
 * system turns an empty-to-full slot change into crate metadata under META_EXTRA plus a full icon.
 * It turns a full-to-empty change into consuming the crate and making timed lookups that find the
 * released NPC and restore the snapshot on it. The static INSTANCE lets the nested systems,
 * interaction and commands reach the shared maps and the config that loadConfig reads from
 * config.json.
 */
package de.fenmenex.capturecrate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Capture Crate plugin: vetoes capturing blacklisted creatures and capturing/releasing on
 * protected plots, stores extra state of a captured creature (health, model, nameplate,
 * hotbar) inside the crate and restores it on release, and can disable crafting the crate.
 */
public class FenmenexCaptureCrate extends JavaPlugin {

    /**
     * Item id compared in both crate checks, in craft recipe outputs and by /gcc give; any other
     * item id is never treated as a crate.
     */
    public static final String CRATE_ITEM = "Tool_Capture_Crate";
    /**
     * Metadata key whose presence alone separates a full crate from an empty one; its document
     * holds NpcNameKey, the role name used to match NPCs on release and shown by /gcc info.
     */
    public static final String META_CAPTURED = "CapturedEntity";

    /** Extended creature state, stored inside the crate metadata. */
    public static final String META_EXTRA = "FenmenexExtra";

    /** Icon path set on a filled crate. */
    public static final String FULL_CRATE_ICON = "Icons/ItemsGenerated/Tool_Capture_Crate_Full.png";

    /** Radius around the player in which NPCs of the captured role are searched. */
    private static final double SCAN_RADIUS = 10.0;

    /**
     * Replaced wholesale by loadConfig; CraftBlockSystem reads craftingEnabled straight from it on
     * every craft event.
     */
    @Nonnull
    private Config config = new Config();
    /**
     * Trimmed, lowercased, non-empty copy of config.blacklist. Volatile because a reload swaps in
     * a new list while the interaction may read it on another thread; readers take one reference
     * and only iterate it.
     */
    @Nonnull
    private volatile List<String> blacklistNorm = new ArrayList<>();
    /**
     * Per-player time of the last denial message; one message per
     * {@link #DENY_MESSAGE_COOLDOWN_MS} per player.
     */
    private final ConcurrentHashMap<UUID, Long> denyMessageAt = new ConcurrentHashMap<>();
    /**
     * Window in milliseconds, measured from the last message actually sent to that player.
     */
    private static final long DENY_MESSAGE_COOLDOWN_MS = 1500L;

    /**
     * Set in the constructor and read without locking by the static nested classes; each of them
     * returns early or skips its checks while it is null.
     */
    private static FenmenexCaptureCrate INSTANCE;

    /**
     * Shape of config.json as mapped by Gson; field names are the JSON keys. _infoBlacklist is
     * help text kept in the file and is not read by any logic.
     */
    public static class Config {
        public boolean craftingEnabled = true;
        public String _infoBlacklist = "Creatures that can NEVER be captured. Everything else (including creatures from future Hytale updates and other plugins) can be. Use the ROLE name, e.g. \"Cow\", \"Cow_Calf\", \"Chicken_Desert\", \"Dragon_Fire\", \"FenmenexSaurian\". Case does not matter. A trailing * matches a prefix: \"Dungeon_*\" blocks every dungeon creature, \"Tamed_*\" every tamed animal. Find a creature's role name with /gcc info while holding a filled crate. Apply changes with /gcc reload (OP) or a restart.";
        /**
         * Entries as written by the admin; null entries and blank strings are dropped during
         * normalization in loadConfig.
         */
        public List<String> blacklist = new ArrayList<>();
    }

    /**
     * Runs before setup, so INSTANCE is already set when the systems and the interaction
     * registered there first execute.
     */
    public FenmenexCaptureCrate(@Nonnull JavaPluginInit init) {
        super(init);
        INSTANCE = this;
    }

    /**
     * Loads the config first so the blacklist is ready before any guarded interaction can run.
     * Then it registers the interaction codec under the vanilla id, the /gcc command tree and
     * three entity systems, and last resolves reflective field handles for stat values and model
     * components.
     */
    @Override
    protected void setup() {
        loadConfig();
        // Replace the "UseCaptureCrate" interaction type with the guarded subclass.
        com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction.CODEC
                .register("UseCaptureCrate", GuardedCaptureInteraction.class,
                        GuardedCaptureInteraction.CODEC);
        getCommandRegistry().registerCommand(new Root());

        // Fills pendingCaptures and releasePreScans every player tick; InventoryChangeSystem below
        // consumes them.
        getEntityStoreRegistry().registerSystem(new TargetTrackingSystem());

        // Reacts to crate slot changes, writing the stashed snapshot into the crate or scheduling
        // its restore on release.
        getEntityStoreRegistry().registerSystem(new InventoryChangeSystem());

        getEntityStoreRegistry().registerSystem(new CraftBlockSystem());

        // Failed lookups are silently ignored; the handles then stay null, and snapshot and
        // applyState skip HpMax and the health write.
        try {
            VALUE_FIELD = EntityStatValue.class.getDeclaredField("value");
            VALUE_FIELD.setAccessible(true);
            MAX_FIELD = EntityStatValue.class.getDeclaredField("max");
            MAX_FIELD.setAccessible(true);
        } catch (final Exception ignored) {}

        // Without MODEL_FIELD only PersistentModel gets the restored reference; DIRTY_FIELD is the
        // component's isNetworkOutdated flag, set after the model is replaced.
        try {
            MODEL_FIELD = ModelComponent.class.getDeclaredField("model");
            MODEL_FIELD.setAccessible(true);
            DIRTY_FIELD = ModelComponent.class.getDeclaredField("isNetworkOutdated");
            DIRTY_FIELD.setAccessible(true);
        } catch (final Exception ignored) {}

    }

    /**
     * Reads config.json when present, otherwise creates the data directory, then writes the
     * current config back so a first start yields a file with defaults. On an IOException the
     * in-memory config keeps its earlier or default values, and normalization below still runs.
     */
    private void loadConfig() {
        Path dir = getDataDirectory();
        Path f   = dir.resolve("config.json");
        // Pretty printing keeps the file editable by hand; with HTML escaping off, characters such
        // as the apostrophe in the help text are written as-is instead of as unicode escapes.
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        try {
            if (Files.exists(f)) {
                Config loaded = gson.fromJson(new String(Files.readAllBytes(f)), Config.class);
                // Gson returns null for an empty file, which leaves the current config in place.
                if (loaded != null) this.config = loaded;
                // A blacklist set to null in the file would fail the loop below, so it becomes an
                // empty list, meaning nothing is blocked.
                if (this.config.blacklist == null) this.config.blacklist = new ArrayList<>();
                // Restores the help text so the file written back below still explains the
                // blacklist.
                if (this.config._infoBlacklist == null) this.config._infoBlacklist = new Config()._infoBlacklist;
            } else {
                Files.createDirectories(dir);
            }
            // Writing a sibling temp file and moving it over config.json means the target is
            // either the old or the complete new file, never half-written.
            Path tmp = dir.resolve("config.json.tmp");
            Files.write(tmp, gson.toJson(this.config).getBytes());
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException e) {
        }
        // A fresh list built locally and assigned in one step, so isBlacklisted sees either the
        // old list or the new one. Example: entries " Cow ", "", null and "Dungeon_*" become
        // ["cow", "dungeon_*"].
        final List<String> norm = new ArrayList<>();
        for (String s : this.config.blacklist) {
            if (s == null) continue;
            s = s.trim().toLowerCase();
            if (!s.isEmpty()) norm.add(s);
        }
        this.blacklistNorm = norm;
    }

    /** True if this role name matches a blacklist entry (exact, or trailing-* prefix). */
    boolean isBlacklisted(@Nullable final String role) {
        // An NPC with no role name can never match, so it is always capturable.
        if (role == null) return false;
        // One read of the volatile field, so the whole loop uses a single list even if a reload
        // runs meanwhile.
        final List<String> list = this.blacklistNorm;
        if (list.isEmpty()) return false;
        final String key = role.toLowerCase();
        for (final String entry : list) {
            // A trailing * makes a prefix match: "dungeon_*" matches the key "dungeon_goblin"
            // because it starts with "dungeon_"; a lone "*" has an empty prefix and matches every
            // role.
            if (entry.endsWith("*")) {
                if (key.startsWith(entry.substring(0, entry.length() - 1))) return true;
            } else if (key.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vanilla capture interaction with a blacklist check and plot checks in front of it.
     * A vetoed interaction is marked Failed and vanilla is not called.
     */
    public static class GuardedCaptureInteraction
            extends com.hypixel.hytale.builtin.adventure.farming.interactions.UseCaptureCrateInteraction {

        /**
         * Built on the parent's codec, so this subclass reads the same asset fields as the vanilla
         * interaction but is constructed as GuardedCaptureInteraction.
         */
        public static final com.hypixel.hytale.codec.builder.BuilderCodec<GuardedCaptureInteraction> CODEC =
                com.hypixel.hytale.codec.builder.BuilderCodec.<GuardedCaptureInteraction>builder(
                        GuardedCaptureInteraction.class, GuardedCaptureInteraction::new,
                        com.hypixel.hytale.builtin.adventure.farming.interactions.UseCaptureCrateInteraction.CODEC).build();

        /**
         * Both vetoes run only while an empty crate is in hand; a full crate goes straight to
         * vanilla here and is checked in interactWithBlock instead. A veto sets Failed and returns
         * without calling super; an exception inside the checks falls through to super, so the
         * capture goes ahead.
         */
        @Override
        protected void tick0(final boolean firstRun,
                             final float time,
                             @Nonnull final com.hypixel.hytale.protocol.InteractionType type,
                             @Nonnull final com.hypixel.hytale.server.core.entity.InteractionContext context,
                             @Nonnull final com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler cooldownHandler) {
            try {
                final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
                // Blacklist veto: the targeted NPC's role must not be blacklisted.
                if (plugin != null && !plugin.blacklistNorm.isEmpty()
                        && FenmenexCaptureCrate.isEmptyCrate(context.getHeldItem())) {
                    final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref =
                            context.getTargetEntity();
                    final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb =
                            context.getCommandBuffer();
                    // A missing or already removed target skips the blacklist check; the plot
                    // check below tests the same conditions again.
                    if (ref != null && cb != null && ref.isValid()) {
                        final com.hypixel.hytale.server.npc.entities.NPCEntity npc = cb.getComponent(ref,
                                com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                        // Only NPCs carry NPCEntity; any other entity has no role and passes this
                        // check.
                        if (npc != null && plugin.isBlacklisted(npc.getRoleName())) {
                            context.getState().state = com.hypixel.hytale.protocol.InteractionState.Failed;
                            // Passed through notifyDenied so repeated refusals in quick succession
                            // produce one chat line per player.
                            plugin.notifyDenied(cb, context.getEntity(),
                                    "This creature cannot be captured.");
                            return;
                        }
                    }
                }

                // Plot veto: the player must be allowed to damage entities where the target stands.
                if (plugin != null && FenmenexCaptureCrate.isEmptyCrate(context.getHeldItem())) {
                    final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref =
                            context.getTargetEntity();
                    final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb =
                            context.getCommandBuffer();
                    if (ref != null && cb != null && ref.isValid()) {
                        final com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc = cb.getComponent(ref,
                                com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                        // The acting entity's PlayerRef supplies the UUID the plot plugin checks;
                        // a non-player actor skips the plot check.
                        final com.hypixel.hytale.server.core.universe.PlayerRef player = context.getEntity() != null
                                ? cb.getComponent(context.getEntity(),
                                        com.hypixel.hytale.server.core.universe.PlayerRef.getComponentType())
                                : null;
                        // The world name comes from the command buffer's external data; without a
                        // world the check cannot be made and is skipped.
                        final com.hypixel.hytale.server.core.universe.world.World w = cb.getExternalData() != null
                                ? cb.getExternalData().getWorld()
                                : null;
                        if (tc != null && player != null && w != null) {
                            // The target's position decides, not the player's. Flooring maps x =
                            // -0.5 to block -1, where a plain int cast would give 0.
                            final org.joml.Vector3d p = tc.getPosition();
                            if (!FenmenexCaptureCrate.PlotBridge.mayCapture(w,
                                    (int) Math.floor(p.x()), (int) Math.floor(p.z()), player.getUuid())) {
                                context.getState().state = com.hypixel.hytale.protocol.InteractionState.Failed;
                                plugin.notifyDenied(cb, context.getEntity(),
                                        "You can't capture creatures on this plot.");
                                return;
                            }
                        }
                    }
                }
            } catch (final Exception ignored) {}

            super.tick0(firstRun, time, type, context, cooldownHandler);
        }

        // Plot veto on release: placing a filled crate needs BUILD permission at the target block.
        @Override
        protected void interactWithBlock(
                @Nonnull final com.hypixel.hytale.server.core.universe.world.World world,
                @Nonnull final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> commandBuffer,
                @Nonnull final com.hypixel.hytale.protocol.InteractionType type,
                @Nonnull final com.hypixel.hytale.server.core.entity.InteractionContext context,
                @Nullable final com.hypixel.hytale.server.core.inventory.ItemStack itemStack,
                @Nonnull final org.joml.Vector3i targetBlock,
                @Nonnull final com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler cooldown) {
            try {
                final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
                // Only a full crate, meaning a release, is checked here; an empty crate used on a
                // block goes straight to vanilla.
                if (plugin != null && FenmenexCaptureCrate.isFullCrate(itemStack)
                        && context.getEntity() != null) {
                    final com.hypixel.hytale.server.core.universe.PlayerRef pr =
                            commandBuffer.getComponent(context.getEntity(),
                                    com.hypixel.hytale.server.core.universe.PlayerRef.getComponentType());
                    // Only x and z of the target block are passed, so permission is per block
                    // column; a missing PlayerRef skips the veto.
                    if (pr != null && !FenmenexCaptureCrate.PlotBridge.mayRelease(world,
                            targetBlock.x, targetBlock.z, pr.getUuid())) {
                        context.getState().state = com.hypixel.hytale.protocol.InteractionState.Failed;
                        plugin.notifyDenied(commandBuffer, context.getEntity(),
                                "You can't release creatures on this plot.");
                        return;
                    }
                }
            } catch (final Exception ignored) {}
            super.interactWithBlock(world, commandBuffer, type, context, itemStack, targetBlock, cooldown);
        }
    }

    /**
     * Reflective bridge to the optional FenmenexPlotWorld plugin. When it is absent, or a
     * call fails, everything is allowed.
     */
    static final class PlotBridge {
        /**
         * Double-checked flag: the volatile read lets callers skip the lock once resolution has
         * run, whether or not it found the plot plugin.
         */
        private static volatile boolean RESOLVED = false;
        /**
         * Plot plugin instance, or null while it is absent or has not yet returned one from get().
         */
        private static Object PLOT = null;
        /**
         * Method handles on the plot plugin: mayDo for the release check and mayDamageEntities for
         * the capture check.
         */
        private static Method MAY_DO = null;
        private static Method MAY_DAMAGE = null;
        /**
         * Enum constant whose toString is BUILD; if no such constant exists it stays null and
         * mayRelease always allows.
         */
        private static Object ACTION_BUILD = null;

        /**
         * Finds the plot plugin by class name once; any failure, including the class being absent,
         * leaves the handles null, and RESOLVED is set after the catch, so the lookup is not
         * repeated.
         */
        private static void resolve() {
            if (RESOLVED) return;
            synchronized (PlotBridge.class) {
                if (RESOLVED) return;
                try {
                    final Class<?> cls = Class.forName("de.fenmenex.plotworld.FenmenexPlotWorld");
                    // Static no-argument get() returns the plugin instance; it may be null if that
                    // plugin has not started yet, which plot() retries.
                    PLOT = cls.getMethod("get").invoke(null);
                    final Class<?> actionCls = Class.forName("de.fenmenex.plotworld.FenmenexPlotWorld$PlotAction");
                    for (final Object o : actionCls.getEnumConstants()) {
                        if ("BUILD".equals(o.toString())) ACTION_BUILD = o;
                    }
                    // Parameter types must match exactly, including primitive int coordinates; a
                    // mismatch throws and the catch clears both handles, disabling both checks.
                    MAY_DO = cls.getMethod("mayDo", String.class, int.class, int.class, UUID.class, actionCls);
                    MAY_DAMAGE = cls.getMethod("mayDamageEntities", String.class, int.class, int.class, UUID.class);
                } catch (final Throwable t) {
                    PLOT = null;
                    MAY_DO = null;
                    MAY_DAMAGE = null;
                }
                RESOLVED = true;
            }
        }

        /**
         * Resolves on first use. If the class was found but get() returned null, each later call
         * tries again until an instance appears, after which the checks take effect.
         */
        private static Object plot() {
            resolve();
            // Retry the singleton lookup while it is still null.
            if (PLOT == null && MAY_DO != null) {
                try {
                    PLOT = MAY_DO.getDeclaringClass().getMethod("get").invoke(null);
                } catch (final Throwable ignored) {}
            }
            return PLOT;
        }

        /**
         * Uses the plot plugin's mayDamageEntities answer at block column (bx, bz) as the capture
         * permission. A missing plugin or world name, a non-Boolean result or any thrown error all
         * give true.
         */
        static boolean mayCapture(@Nonnull final com.hypixel.hytale.server.core.universe.world.World world,
                                  final int bx, final int bz, @Nonnull final UUID player) {
            try {
                final Object plot = plot();
                if (plot == null || MAY_DAMAGE == null) return true;
                final String w = world.getName();
                if (w == null) return true;
                final Object r = MAY_DAMAGE.invoke(plot, w, bx, bz, player);
                // Example: Boolean.FALSE gives false; null is not a Boolean and gives true.
                return !(r instanceof Boolean) || (Boolean) r;
            } catch (final Throwable t) { return true; }
        }

        /** Releasing a creature is checked as a BUILD action. */
        static boolean mayRelease(@Nonnull final com.hypixel.hytale.server.core.universe.world.World world,
                                  final int bx, final int bz, @Nonnull final UUID player) {
            // Same fallbacks as mayCapture: every failure path returns true.
            try {
                final Object plot = plot();
                // Also needs the BUILD constant, since mayDo takes the action as its last
                // argument.
                if (plot == null || MAY_DO == null || ACTION_BUILD == null) return true;
                final String w = world.getName();
                if (w == null) return true;
                final Object r = MAY_DO.invoke(plot, w, bx, bz, player, ACTION_BUILD);
                return !(r instanceof Boolean) || (Boolean) r;
            } catch (final Throwable t) { return true; }
        }

    }

    /**
     * Tells the player why the interaction was refused, debounced to one line per
     * {@link #DENY_MESSAGE_COOLDOWN_MS} per player. Does nothing for a null {@code ref}.
     */
    private void notifyDenied(@Nonnull final com.hypixel.hytale.component.CommandBuffer<
                              com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb,
                              @Nullable final com.hypixel.hytale.component.Ref<
                              com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref,
                              @Nonnull final String message) {
        if (ref == null) return;
        try {
            final com.hypixel.hytale.server.core.universe.PlayerRef pr =
                    cb.getComponent(ref,
                            com.hypixel.hytale.server.core.universe.PlayerRef.getComponentType());
            // Non-player entities have no PlayerRef, so they get no message and no cooldown entry.
            if (pr == null) return;
            final long now = System.currentTimeMillis();
            final Long last = this.denyMessageAt.get(pr.getUuid());
            // Only sent messages reset the window: with 1500 ms, refusals at 0, 1000 and 1600 ms
            // send messages at 0 and 1600.
            if (last != null && now - last < DENY_MESSAGE_COOLDOWN_MS) return;
            this.denyMessageAt.put(pr.getUuid(), now);
            pr.sendMessage(Message.raw(message));
        } catch (final Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────
    //  STATE HELPERS
    // ─────────────────────────────────────────────────────

    /** Reflective access to stat and model fields; null when not available. */
    private static Field VALUE_FIELD, MAX_FIELD;
    /**
     * Written once in setup and read by applyState; null when the lookup failed.
     */
    private static Field MODEL_FIELD, DIRTY_FIELD;

    /** Cached stat index of "Health"; -1 until resolved. */
    private static volatile int HEALTH_IDX = -1;
    /**
     * Caches the asset-map index of the Health stat once a lookup succeeds. A failed lookup
     * returns -1 and is retried on the next call; callers treat any negative index as no health
     * data.
     */
    private static int healthIndex() {
        final int h = HEALTH_IDX;
        if (h >= 0) return h;
        try {
            final int idx =
                    com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType.getAssetMap().getIndex("Health");
            HEALTH_IDX = idx;
            return idx;
        } catch (final Exception ignored) {
            return -1;
        }
    }

    /** OP check: the player holds the "*" permission. */
    private static boolean isOp(final com.hypixel.hytale.server.core.universe.PlayerRef holder) {
        // Asks the permissions module whether the player's UUID holds the literal "*" node; this
        // is the OP test for give and reload.
        return PermissionsModule.get().hasPermission(holder.getUuid(), "*");
    }

    // ─────────────────────────────────────────────────────
    //  CRATE CHECKS
    // ─────────────────────────────────────────────────────

    private static boolean isFullCrate(final ItemStack item) {
        // Null or empty stacks are neither full nor empty crates, so a transition needs a crate on
        // both sides of the slot change.
        if (item == null || item.isEmpty()) return false;
        if (!CRATE_ITEM.equals(item.getItemId())) return false;
        final org.bson.BsonDocument meta = item.getMetadata();
        // Full depends only on the key being present, whatever its content.
        return meta != null && meta.containsKey(META_CAPTURED);
    }

    /**
     * Among crate stacks this is the opposite of isFullCrate: no metadata, or metadata without
     * CapturedEntity, counts as empty; any other item is neither.
     */
    private static boolean isEmptyCrate(final ItemStack item) {
        if (item == null || item.isEmpty()) return false;
        if (!CRATE_ITEM.equals(item.getItemId())) return false;
        final org.bson.BsonDocument meta = item.getMetadata();
        return meta == null || !meta.containsKey(META_CAPTURED);
    }

    // ─────────────────────────────────────────────────────
    //  EXTENDED STATE — capture (snapshot) and apply (replay)
    // ─────────────────────────────────────────────────────

    /**
     * Snapshots Hp/HpMax, the model REF (asset id + scale + attachments, not the live geometry), the nameplate and the carried hotbar.
     * Best-effort: any missing component is simply skipped.
     */
    private static org.bson.BsonDocument snapshot(
            @Nonnull final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
            @Nonnull final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref,
            @Nonnull final com.hypixel.hytale.server.npc.entities.NPCEntity npc) {
        // Each section has its own try, so a failure in one still keeps the others. An NPC with
        // nothing readable yields an empty document, which the tracking system does not store.
        final org.bson.BsonDocument out = new org.bson.BsonDocument();
        final int hIdx = healthIndex();
        // Without a Health index no Hp or HpMax keys are written, and applyState leaves health
        // alone on release.
        if (hIdx >= 0) {
            try {
                final com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap map =
                        store.getComponent(ref, com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap.getComponentType());
                if (map != null) {
                    final com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue hp = map.get(hIdx);
                    if (hp != null) {
                        // Current health comes from the public getter; HpMax needs the reflective
                        // field, so Hp can be present without HpMax.
                        out.put("Hp", new org.bson.BsonDouble(hp.get()));
                        if (MAX_FIELD != null) {
                            try { out.put("HpMax", new org.bson.BsonDouble(MAX_FIELD.getFloat(hp))); }
                            catch (final Exception ignored) {}
                        }
                    }
                }
            } catch (final Exception ignored) {}
        }
        // Store the model reference from PersistentModel rather than the live Model.
        try {
            final com.hypixel.hytale.server.core.modules.entity.component.PersistentModel pm =
                    store.getComponent(ref,
                            com.hypixel.hytale.server.core.modules.entity.component.PersistentModel.getComponentType());
            if (pm != null) {
                final com.hypixel.hytale.server.core.asset.type.model.config.Model.ModelReference mr =
                        pm.getModelReference();
                final String assetId = mr != null ? mr.getModelAssetId() : null;
                // Without an asset id no Model key is written, so the released NPC keeps whatever
                // model it spawns with.
                if (assetId != null) {
                    final org.bson.BsonDocument mdoc = new org.bson.BsonDocument();
                    mdoc.put("AssetId", new org.bson.BsonString(assetId));
                    mdoc.put("Scale", new org.bson.BsonDouble(mr.getScale()));
                    // Stored as 0 or 1 in an Int32; applyState reads any non-zero value as true.
                    mdoc.put("Static", new org.bson.BsonInt32(mr.isStaticModel() ? 1 : 0));
                    final java.util.Map<String, String> attachments = mr.getRandomAttachmentIds();
                    if (attachments != null && !attachments.isEmpty()) {
                        final org.bson.BsonDocument adoc = new org.bson.BsonDocument();
                        for (final java.util.Map.Entry<String, String> e : attachments.entrySet()) {
                            // Null keys or values are dropped because a BSON document key or
                            // string cannot be null; Attachments is omitted when none remain.
                            if (e.getKey() != null && e.getValue() != null) {
                                adoc.put(e.getKey(), new org.bson.BsonString(e.getValue()));
                            }
                        }
                        if (!adoc.isEmpty()) mdoc.put("Attachments", adoc);
                    }
                    out.put("Model", mdoc);
                }
            }
        } catch (final Exception ignored) {}
        // Nameplate text.
        try {
            final com.hypixel.hytale.server.core.entity.nameplate.Nameplate np =
                    store.getComponent(ref, com.hypixel.hytale.server.core.entity.nameplate.Nameplate.getComponentType());
            if (np != null) {
                final String text = np.getText();
                // Empty text counts as no nameplate.
                if (text != null && !text.isEmpty()) out.put("Nameplate", new org.bson.BsonString(text));
            }
        } catch (final Exception ignored) {}
        // Hotbar contents (only non-empty slots).
        try {
            final com.hypixel.hytale.server.core.inventory.Inventory inv = npc.getInventory();
            if (inv != null) {
                final com.hypixel.hytale.server.core.inventory.container.ItemContainer hotbar = inv.getHotbar();
                if (hotbar != null) {
                    final org.bson.BsonArray hb = new org.bson.BsonArray();
                    // Slots run from 0 to capacity-1, and the stored Slot lets applyState put each
                    // item back in place across gaps. Example: items in slots 0 and 3 of a 4-slot
                    // hotbar give two entries, Slot 0 and Slot 3.
                    final short cap = hotbar.getCapacity();
                    for (short i = 0; i < cap; i++) {
                        final ItemStack s = hotbar.getItemStack(i);
                        if (s == null || s.isEmpty()) continue;
                        final org.bson.BsonDocument slot = new org.bson.BsonDocument();
                        slot.put("Slot", new org.bson.BsonInt32(i));
                        slot.put("ItemId", new org.bson.BsonString(s.getItemId()));
                        slot.put("Qty", new org.bson.BsonInt32(s.getQuantity()));
                        slot.put("Dur", new org.bson.BsonDouble(s.getDurability()));
                        slot.put("MaxDur", new org.bson.BsonDouble(s.getMaxDurability()));
                        final org.bson.BsonDocument meta = s.getMetadata();
                        // A missing Meta key, together with MaxDur, decides which ItemStack
                        // constructor applyState uses.
                        if (meta != null) slot.put("Meta", meta);
                        hb.add(slot);
                    }
                    // An empty hotbar writes no key, so the released NPC's hotbar is left as
                    // spawned.
                    if (!hb.isEmpty()) out.put("Hotbar", hb);
                }
            }
        } catch (final Exception ignored) {}
        return out;
    }

    /**
     * Replays a captured snapshot on a released NPC. Best-effort, never throws.
     * Called on the world thread.
     */
    private static void applyState(
            @Nonnull final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
            @Nonnull final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref,
            @Nonnull final com.hypixel.hytale.server.npc.entities.NPCEntity npc,
            @Nullable final org.bson.BsonDocument extra) {
        // A null snapshot restores nothing; findAndApply is only scheduled when the crate carried
        // one.
        if (extra == null) return;
        final int hIdx = healthIndex();
        if (hIdx >= 0 && extra.containsKey("Hp")) {
            try {
                final com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap map =
                        store.getComponent(ref, com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap.getComponentType());
                if (map != null) {
                    final com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue hp = map.get(hIdx);
                    if (hp != null) {
                        // Health is written through the reflective value field; without
                        // VALUE_FIELD the current health is not restored.
                        final float hpVal = (float) extra.getDouble("Hp").getValue();
                        if (VALUE_FIELD != null) VALUE_FIELD.setFloat(hp, hpVal);
                        // Max is written after value and only when the snapshot has HpMax.
                        // Example: Hp 12.0 and HpMax 20.0 set value 12, then max 20.
                        if (MAX_FIELD != null && extra.containsKey("HpMax"))
                            MAX_FIELD.setFloat(hp, (float) extra.getDouble("HpMax").getValue());
                    }
                }
            } catch (final Exception ignored) {}
        }
        if (extra.containsKey("Model")) {
            try {
                final org.bson.BsonDocument mdoc = extra.getDocument("Model");
                // A Model document missing AssetId or Scale throws here and the whole model step
                // is skipped; Static and Attachments are optional.
                final String assetId = mdoc.getString("AssetId").getValue();
                final float scale = (float) mdoc.getDouble("Scale").getValue();
                final boolean isStatic = mdoc.containsKey("Static") && mdoc.getInt32("Static").getValue() != 0;
                final java.util.Map<String, String> attachments = new java.util.HashMap<>();
                if (mdoc.containsKey("Attachments")) {
                    final org.bson.BsonDocument adoc = mdoc.getDocument("Attachments");
                    for (final String key : adoc.keySet()) {
                        attachments.put(key, adoc.getString(key).getValue());
                    }
                }
                // Rebuilds the reference that snapshot read: asset id, scale, chosen random
                // attachments and the static flag.
                final com.hypixel.hytale.server.core.asset.type.model.config.Model.ModelReference mr =
                        new com.hypixel.hytale.server.core.asset.type.model.config.Model.ModelReference(
                                assetId, scale, attachments, isStatic);
                final com.hypixel.hytale.server.core.modules.entity.component.PersistentModel pm =
                        store.getComponent(ref,
                                com.hypixel.hytale.server.core.modules.entity.component.PersistentModel.getComponentType());
                // The persistent reference is set first; the live ModelComponent is updated
                // separately below.
                if (pm != null) pm.setModelReference(mr);
                final com.hypixel.hytale.server.core.modules.entity.component.ModelComponent mc =
                        store.getComponent(ref,
                                com.hypixel.hytale.server.core.modules.entity.component.ModelComponent.getComponentType());
                if (mc != null && MODEL_FIELD != null) {
                    // The live model is built from the reference and written into the component's
                    // private field. The isNetworkOutdated flag is then set, and the component is
                    // put back into the store.
                    final com.hypixel.hytale.server.core.asset.type.model.config.Model newModel = mr.toModel();
                    MODEL_FIELD.set(mc, newModel);
                    if (DIRTY_FIELD != null) DIRTY_FIELD.setBoolean(mc, true);
                    store.putComponent(ref,
                            com.hypixel.hytale.server.core.modules.entity.component.ModelComponent.getComponentType(), mc);
                }
            } catch (final Exception ignored) {}
        }
        // Nameplate text: ensure the component exists then set custom text.
        if (extra.containsKey("Nameplate")) {
            try {
                final com.hypixel.hytale.server.core.entity.nameplate.Nameplate np =
                        store.ensureAndGetComponent(ref,
                                com.hypixel.hytale.server.core.entity.nameplate.Nameplate.getComponentType());
                if (np != null) np.setText(extra.getString("Nameplate").getValue());
            } catch (final Exception ignored) {}
        }
        // Hotbar contents.
        if (extra.containsKey("Hotbar")) {
            try {
                final com.hypixel.hytale.server.core.inventory.Inventory inv = npc.getInventory();
                if (inv != null) {
                    final com.hypixel.hytale.server.core.inventory.container.ItemContainer hotbar = inv.getHotbar();
                    if (hotbar != null) {
                        // Non-document entries are skipped. A failing slot write is ignored so
                        // later entries still apply, while an entry missing Slot, ItemId or Qty
                        // throws and ends the loop through the outer catch.
                        for (final org.bson.BsonValue entryVal : extra.getArray("Hotbar")) {
                            if (!(entryVal instanceof org.bson.BsonDocument entry)) continue;
                            final short slot = (short) entry.getInt32("Slot").getValue();
                            final String itemId = entry.getString("ItemId").getValue();
                            final int qty = entry.getInt32("Qty").getValue();
                            final double dur = entry.containsKey("Dur") ? entry.getDouble("Dur").getValue() : 0.0;
                            final double maxDur = entry.containsKey("MaxDur") ? entry.getDouble("MaxDur").getValue() : 0.0;
                            final org.bson.BsonDocument meta = entry.containsKey("Meta") ? entry.getDocument("Meta") : null;
                            // Durability and metadata are kept only when there is metadata or a
                            // positive MaxDur. Example: Dur 40, MaxDur 100 and no Meta uses the
                            // five-argument constructor; Dur 0, MaxDur 0 and no Meta use id and
                            // quantity only.
                            final ItemStack carried = meta != null || maxDur > 0
                                    ? new ItemStack(itemId, qty, dur, maxDur, meta)
                                    : new ItemStack(itemId, qty);
                            try { hotbar.setItemStackForSlot(slot, carried); }
                            catch (final Exception ignored) {}
                        }
                    }
                }
            } catch (final Exception ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────
    //  TARGET TRACKING — every player tick: if holding empty crate, snapshot the target NPC;
    //  if holding a full crate, record nearby NPCs of the captured role.
    // ─────────────────────────────────────────────────────

    /**
     * With an empty crate in hand, stashes a snapshot of the targeted NPC in pendingCaptures.
     * With a full crate in hand, records the UUIDs of NPCs of the captured role within
     * {@link #SCAN_RADIUS} so the release can skip them when looking for the released NPC.
     */
    public static class TargetTrackingSystem
            extends com.hypixel.hytale.component.system.tick.EntityTickingSystem<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> {

        /**
         * Matches entities with a Player component, so tick runs once per player per world tick.
         */
        private final com.hypixel.hytale.component.query.Query<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> query =
                com.hypixel.hytale.component.query.Query.and(com.hypixel.hytale.server.core.entity.entities.Player.getComponentType());

        @Nonnull
        @Override
        public com.hypixel.hytale.component.query.Query<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> getQuery() {
            return this.query;
        }

        /**
         * Branches on the active hotbar item: an empty crate refreshes the pending snapshot, a
         * full crate refreshes the pre-release scan, anything else clears both entries. Running
         * every tick keeps the snapshot current up to the moment the capture changes the slot.
         */
        @Override
        public void tick(
                final float dt,
                final int index,
                @Nonnull final com.hypixel.hytale.component.ArchetypeChunk<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> chunk,
                @Nonnull final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                @Nonnull final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb) {
            final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
            if (plugin == null) return;
            final com.hypixel.hytale.server.core.entity.entities.Player player =
                    chunk.getComponent(index, com.hypixel.hytale.server.core.entity.entities.Player.getComponentType());
            final com.hypixel.hytale.server.core.universe.PlayerRef holder =
                    chunk.getComponent(index, com.hypixel.hytale.server.core.universe.PlayerRef.getComponentType());
            if (player == null || holder == null) return;
            final com.hypixel.hytale.server.core.inventory.Inventory inv = player.getInventory();
            if (inv == null) return;
            final com.hypixel.hytale.server.core.inventory.ItemStack active = inv.getActiveHotbarItem();
            if (isEmptyCrate(active)) {
                // An empty crate has nothing to release, so any pre-scan for this player is
                // dropped.
                plugin.releasePreScans.remove(holder.getUuid());
                // Find the crosshair target and stash its state for the capture.
                final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> targetRef =
                        com.hypixel.hytale.server.core.util.TargetUtil.getTargetEntity(
                                chunk.getReferenceTo(index), cb);
                // Without a valid target the existing pendingCaptures entry is left as it is.
                if (targetRef == null || !targetRef.isValid()) {
                    return;
                }
                final com.hypixel.hytale.server.npc.entities.NPCEntity targetNpc =
                        store.getComponent(targetRef, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                // Targets without NPCEntity, such as players, are ignored.
                if (targetNpc == null) return;
                try {
                    final org.bson.BsonDocument snap = snapshot(store, targetRef, targetNpc);
                    // An empty snapshot is not stored, so any earlier entry stays.
                    if (!snap.isEmpty()) plugin.pendingCaptures.put(holder.getUuid(), snap);
                } catch (final Exception ignored) {}
                return;
            }
            // Neither an empty nor a full crate is in hand, so both stashes for this player are
            // cleared.
            if (!isFullCrate(active)) {
                plugin.pendingCaptures.remove(holder.getUuid());
                plugin.releasePreScans.remove(holder.getUuid());
                return;
            }

            // Full crate: role of the captured creature.
            final String role;
            try {
                final org.bson.BsonDocument meta = active.getMetadata();
                // A crate without a NpcNameKey role cannot be matched on release, so no scan is
                // recorded.
                if (meta == null || !meta.containsKey(META_CAPTURED)) return;
                final org.bson.BsonDocument captured = meta.getDocument(META_CAPTURED);
                if (!captured.containsKey("NpcNameKey")) return;
                role = captured.getString("NpcNameKey").getValue();
            } catch (final Exception e) { return; }
            final com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                    chunk.getComponent(index, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
            if (tc == null) return;
            // A copy, so the scan below measures from a fixed point.
            final org.joml.Vector3d release = new org.joml.Vector3d(tc.getPosition());
            // NPCs of this role already near the player before the release.
            final java.util.Set<UUID> preReleaseUuids = new java.util.HashSet<>();
            // Squared distances avoid a square root: with radius 10 the limit is 100, so an NPC
            // offset by (6, 0, 8) is exactly 10 blocks away and still counts.
            final double scanRadiusSq = SCAN_RADIUS * SCAN_RADIUS;
            try {
                // Walks every chunk holding NPCs in this store and keeps NPCs of the same role
                // within the radius; roles are compared case-sensitively, unlike the blacklist.
                store.forEachChunk(
                        com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
                        (c, b) -> {
                            for (int i = 0, n = c.size(); i < n; i++) {
                                final com.hypixel.hytale.server.npc.entities.NPCEntity npc =
                                        c.getComponent(i, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                                if (npc == null) continue;
                                if (!role.equals(npc.getRoleName())) continue;
                                final com.hypixel.hytale.server.core.modules.entity.component.TransformComponent npcTc =
                                        c.getComponent(i, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                                if (npcTc == null) continue;
                                final org.joml.Vector3d p = npcTc.getPosition();
                                final double dx = p.x() - release.x(), dy = p.y() - release.y(), dz = p.z() - release.z();
                                if (dx * dx + dy * dy + dz * dz > scanRadiusSq) continue;
                                final com.hypixel.hytale.server.core.entity.UUIDComponent uuidComp =
                                        c.getComponent(i, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                                // NPCs without a UUID cannot be recorded and so are never excluded
                                // later.
                                if (uuidComp != null && uuidComp.getUuid() != null) {
                                    preReleaseUuids.add(uuidComp.getUuid());
                                }
                            }
                        });
            } catch (final Exception ignored) {}
            // Replaced every tick, so the set lists the NPCs present just before the crate
            // empties.
            plugin.releasePreScans.put(holder.getUuid(), new ReleasePreScan(role, preReleaseUuids));
        }
    }

    /**
     * Stash for the pre-capture target state.
     * Set by TargetTrackingSystem while a player with an EMPTY crate targets an NPC;
     * taken by InventoryChangeSystem when that crate turns full.
     */
    private final ConcurrentHashMap<UUID, org.bson.BsonDocument> pendingCaptures = new ConcurrentHashMap<>();

    /**
     * Role of the creature in a held full crate, plus the UUIDs of NPCs of that role that were
     * already nearby; the release skips these when looking for the released NPC.
     */
    public static class ReleasePreScan {
        /**
         * Role of the held crate at scan time; a release only uses the set when this equals the
         * role of the crate being emptied.
         */
        public final String mobType;
        /**
         * A new set is built for each scan and not changed afterwards.
         */
        public final java.util.Set<UUID> npcUuids;
        public ReleasePreScan(final String mobType, final java.util.Set<UUID> npcUuids) {
            this.mobType = mobType;
            this.npcUuids = npcUuids;
        }
    }

    /**
     * Keyed by player UUID; entries are replaced or removed by the tick system, and removed when a
     * release takes its scan.
     */
    private final ConcurrentHashMap<UUID, ReleasePreScan> releasePreScans = new ConcurrentHashMap<>();

    // ─────────────────────────────────────────────────────
    //  INVENTORY CHANGE SYSTEM — crate state transitions
    // ─────────────────────────────────────────────────────

    public static class InventoryChangeSystem
            extends com.hypixel.hytale.component.system.EntityEventSystem<
                    com.hypixel.hytale.server.core.universe.world.storage.EntityStore,
                    com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent> {

        /**
         * Handles InventoryChangeEvent; only successful single-slot transactions on entities with
         * Player and PlayerRef are acted on.
         */
        public InventoryChangeSystem() {
            super(com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent.class);
        }

        @Nullable
        @Override
        public com.hypixel.hytale.component.query.Query<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> getQuery() {
            // An empty archetype requires no components, so handle is called for any entity and
            // checks for players itself.
            return com.hypixel.hytale.component.Archetype.empty();
        }

        @Override
        @Nonnull
        public java.util.Set<com.hypixel.hytale.component.dependency.Dependency<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> getDependencies() {
            return com.hypixel.hytale.component.dependency.RootDependency.lastSet();
        }

        /**
         * Finds the two crate transitions by comparing the slot before and after: empty to full
         * means a capture finished, full to empty means a release finished. Work that touches the
         * container or other entities is deferred with world.execute.
         */
        @Override
        public void handle(
                final int index,
                @Nonnull final com.hypixel.hytale.component.ArchetypeChunk<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> chunk,
                @Nonnull final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                @Nonnull final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb,
                @Nonnull final com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent event) {
            final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
            if (plugin == null) return;

            final Object txn = event.getTransaction();
            // Only SlotTransaction carries a single slot with before and after stacks; other
            // transaction types are ignored.
            if (!(txn instanceof com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction st)) return;
            // A failed transaction changed nothing, so it cannot mark a transition.
            if (!st.succeeded()) return;

            final ItemStack before = st.getSlotBefore();
            final ItemStack after = st.getSlotAfter();
            final com.hypixel.hytale.server.core.inventory.container.ItemContainer container = event.getItemContainer();
            // Container and slot are kept for the deferred tasks, which read the slot again
            // instead of relying on after.
            final short slot = st.getSlot();

            final com.hypixel.hytale.server.core.universe.PlayerRef holder =
                    chunk.getComponent(index, com.hypixel.hytale.server.core.universe.PlayerRef.getComponentType());
            final com.hypixel.hytale.server.core.entity.entities.Player player =
                    chunk.getComponent(index, com.hypixel.hytale.server.core.entity.entities.Player.getComponentType());
            if (player == null || holder == null) return;

            final com.hypixel.hytale.server.core.universe.world.World world =
                    store.getExternalData().getWorld();
            if (world == null) return;

            // ── Empty → Full: capture just completed. On the world thread, add the stashed
            // extended state and the full-crate icon to the crate's metadata. ──
            if (isEmptyCrate(before) && isFullCrate(after)) {
                // Removed rather than read, so each snapshot serves one capture; a missing or
                // empty snapshot still gets the icon below.
                final org.bson.BsonDocument pending = plugin.pendingCaptures.remove(holder.getUuid());
                final org.bson.BsonDocument pendingFinal = (pending == null || pending.isEmpty()) ? null : pending;
                world.execute(() -> {
                    try {
                        // The slot is read again when the task runs; if it no longer holds a full
                        // crate, nothing is written.
                        final ItemStack currentSlot = container.getItemStack(slot);
                        if (!isFullCrate(currentSlot)) return;
                        final org.bson.BsonDocument meta = currentSlot.getMetadata();
                        // A clone is edited, and withMetadata produces the stack that is written
                        // back.
                        final org.bson.BsonDocument withExtra = meta != null ? meta.clone() : new org.bson.BsonDocument();
                        if (pendingFinal != null) withExtra.put(META_EXTRA, pendingFinal);
                        // Set the full-crate icon on a copy of the CapturedEntity document.
                        final org.bson.BsonDocument ce = withExtra.getDocument(META_CAPTURED).clone();
                        ce.put("IconPath", new org.bson.BsonString(FULL_CRATE_ICON));
                        ce.put("FullItemIcon", new org.bson.BsonString(FULL_CRATE_ICON));
                        withExtra.put(META_CAPTURED, ce);
                        // This write raises another inventory event, but full to full matches
                        // neither transition, so it does not repeat.
                        container.setItemStackForSlot(slot, currentSlot.withMetadata(withExtra));
                    } catch (final Exception ignored) {}
                });
                return;
            }

            // ── Full → Empty: release just completed ──
            if (isFullCrate(before) && isEmptyCrate(after)) {
                // Taken from before, because the emptied stack no longer has the captured data.
                final org.bson.BsonDocument beforeMeta = before.getMetadata();
                final org.bson.BsonDocument savedExtra = (beforeMeta != null && beforeMeta.containsKey(META_EXTRA))
                        ? beforeMeta.getDocument(META_EXTRA)
                        : null;
                // role stays null when the metadata has no NpcNameKey; then no lookup is
                // scheduled.
                String role = null;
                try {
                    if (beforeMeta != null && beforeMeta.containsKey(META_CAPTURED)) {
                        final org.bson.BsonDocument cap = beforeMeta.getDocument(META_CAPTURED);
                        if (cap.containsKey("NpcNameKey")) role = cap.getString("NpcNameKey").getValue();
                    }
                } catch (final Exception ignored) {}
                org.joml.Vector3d releasePos = null;
                try {
                    final com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                            chunk.getComponent(index, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                    // The player's position at this event is the centre of the later search for
                    // the released NPC.
                    if (tc != null) releasePos = new org.joml.Vector3d(tc.getPosition());
                } catch (final Exception ignored) {}
                final String roleName = role;
                final org.joml.Vector3d posCopy = releasePos;
                // A lookup needs the snapshot, the role and a position; if any is missing, the
                // crate is still consumed below but nothing is restored.
                final boolean hasPre = savedExtra != null && roleName != null && releasePos != null;
                final java.util.Set<UUID> excludeUuids;
                if (hasPre) {
                    // The scan is removed so it is used once. A scan for another role, or none at
                    // all, gives an empty exclusion set, so every NPC of that role in range is a
                    // candidate.
                    final ReleasePreScan scan = plugin.releasePreScans.remove(holder.getUuid());
                    excludeUuids = (scan != null && roleName.equals(scan.mobType))
                            ? scan.npcUuids
                            : new java.util.HashSet<>();
                } else {
                    excludeUuids = null;
                }
                world.execute(() -> {
                    try {
                        final ItemStack cur = container.getItemStack(slot);
                        // Removes one crate from the slot, only if it still holds an empty crate
                        // when the task runs.
                        if (isEmptyCrate(cur)) container.removeItemStackFromSlot(slot, 1);
                    } catch (final Exception ignored) {}

                    if (hasPre) {
                        // Look for the released NPC at increasing delays on the world thread;
                        // the first successful pass stops the remaining ones.
                        final java.util.concurrent.atomic.AtomicBoolean done =
                                new java.util.concurrent.atomic.AtomicBoolean(false);
                        // Four attempts at 50, 150, 350 and 700 ms, each moved back onto the world
                        // thread before reading entities. Example: if the NPC is first found at
                        // 150 ms, done is set and the 350 and 700 ms tasks return at once.
                        for (final long delay : RETRY_DELAYS_MS) {
                            com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(
                                    () -> world.execute(() -> {
                                        if (done.get()) return;
                                        if (FenmenexCaptureCrate.findAndApply(
                                                world, roleName, posCopy, savedExtra,
                                                excludeUuids)) {
                                            done.set(true);
                                        }
                                    }), delay, java.util.concurrent.TimeUnit.MILLISECONDS);
                        }
                    }
                });
            }
        }
    }

    /** Delays after a release at which the released NPC is looked up. */
    private static final long[] RETRY_DELAYS_MS = {50, 150, 350, 700};

    /**
     * Finds the nearest NPC with the captured role within {@link #SCAN_RADIUS} of the release
     * point, skipping the given UUIDs, and restores the snapshot on it. Runs on the world thread.
     * Returns {@code true} when the state was applied.
     */
    private static boolean findAndApply(
            @Nonnull final com.hypixel.hytale.server.core.universe.world.World w,
            @Nonnull final String roleName,
            @Nonnull final org.joml.Vector3d releasePos,
            @Nonnull final org.bson.BsonDocument extra,
            @Nullable final java.util.Set<UUID> excludeNpcUuids) {
        // Scans every NPC chunk once, keeping NPCs of the role within the radius that are not
        // excluded, and tracks the closest. refs and npcs grow together, so one index selects
        // both.
        try {
            final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                    w.getEntityStore().getStore();
            final java.util.List<com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> refs = new java.util.ArrayList<>();
            final java.util.List<com.hypixel.hytale.server.npc.entities.NPCEntity> npcs = new java.util.ArrayList<>();
            // An empty set is treated like null, which skips the per-NPC UUID lookup.
            final boolean hasExclude = excludeNpcUuids != null && !excludeNpcUuids.isEmpty();
            // One-element arrays let the lambda update the running best, since locals it captures
            // must be effectively final.
            final double[] bestDistSq = {Double.MAX_VALUE};
            final int[] bestIdx = {-1};
            store.forEachChunk(
                    com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
                    (c, b) -> {
                        for (int i = 0, n = c.size(); i < n; i++) {
                            final com.hypixel.hytale.server.npc.entities.NPCEntity npc =
                                    c.getComponent(i, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                            if (npc == null) continue;
                            if (!roleName.equals(npc.getRoleName())) continue;
                            final com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                                    c.getComponent(i, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                            if (tc == null) continue;
                            final org.joml.Vector3d p = tc.getPosition();
                            final double dx = p.x() - releasePos.x(), dy = p.y() - releasePos.y(), dz = p.z() - releasePos.z();
                            final double d2 = dx * dx + dy * dy + dz * dz;
                            if (d2 > SCAN_RADIUS * SCAN_RADIUS)
                                continue; // hard cap: never grab a same-role mob 10+ blocks away
                            // Skip NPCs of this role that were already nearby before the release.
                            if (hasExclude) {
                                final com.hypixel.hytale.server.core.entity.UUIDComponent uuidComp =
                                        c.getComponent(i, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                                if (uuidComp != null && uuidComp.getUuid() != null && excludeNpcUuids.contains(uuidComp.getUuid()))
                                    continue;
                            }
                            refs.add(c.getReferenceTo(i));
                            npcs.add(npc);
                            // Strict less-than keeps the first NPC found at equal distance.
                            // Example: candidates at squared distances 9 and then 4 leave bestIdx
                            // on the second.
                            if (d2 < bestDistSq[0]) { bestDistSq[0] = d2; bestIdx[0] = refs.size() - 1; }
                        }
                    });
            // No candidate yet: false lets a later retry try again.
            if (bestIdx[0] < 0) return false;
            final com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> bestTarget = refs.get(bestIdx[0]);
            final com.hypixel.hytale.server.npc.entities.NPCEntity npc = npcs.get(bestIdx[0]);
            // An invalid reference counts as not found, so the remaining retries still run.
            if (bestTarget == null || !bestTarget.isValid()) return false;
            applyState(store, bestTarget, npc, extra);
            // true sets the shared done flag in the caller and stops the remaining attempts.
            return true;
        } catch (final Exception e) {}
        return false;
    }

    /** Cancels crafting recipes that output a Capture Crate when crafting is disabled in the config. */
    public static class CraftBlockSystem
            extends com.hypixel.hytale.component.system.EntityEventSystem<
                    com.hypixel.hytale.server.core.universe.world.storage.EntityStore,
                    com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent.Pre> {

        /**
         * Handles the pre-craft event; like InventoryChangeSystem, it uses an empty query and the
         * root dependency set.
         */
        public CraftBlockSystem() {
            super(com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent.Pre.class);
        }

        @Nullable
        @Override
        public com.hypixel.hytale.component.query.Query<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> getQuery() {
            return com.hypixel.hytale.component.Archetype.empty();
        }

        @Override
        @Nonnull
        public java.util.Set<com.hypixel.hytale.component.dependency.Dependency<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> getDependencies() {
            return com.hypixel.hytale.component.dependency.RootDependency.lastSet();
        }

        @Override
        public void handle(
                final int index,
                @Nonnull final com.hypixel.hytale.component.ArchetypeChunk<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> chunk,
                @Nonnull final com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                @Nonnull final com.hypixel.hytale.component.CommandBuffer<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cb,
                @Nonnull final com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent.Pre event) {
            final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
            // With crafting enabled, or before the plugin exists, every recipe passes.
            if (plugin == null || plugin.config.craftingEnabled) return;
            final com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe recipe = event.getCraftedRecipe();
            if (recipe == null) return;
            final com.hypixel.hytale.server.core.inventory.MaterialQuantity[] outputs = recipe.getOutputs();
            if (outputs == null) return;
            for (final com.hypixel.hytale.server.core.inventory.MaterialQuantity out : outputs) {
                if (out == null) continue;
                if (!CRATE_ITEM.equals(out.getItemId())) continue;
                // One crate among the outputs cancels the whole recipe, including any other
                // outputs it has.
                event.setCancelled(true);
                return;
            }
        }
    }

    // ─────────────────────────────────────────────────────
    //  COMMANDS
    // ─────────────────────────────────────────────────────

    /** /gcc — parent command; bare usage prints the subcommand list. */
    public static class Root extends CommandBase {
        /**
         * requireNoPermission lets anyone run the tree; give and reload check for OP themselves,
         * while info stays open to all.
         */
        public Root() {
            super("gcc", "FenmenexCaptureCrate commands");
            requireNoPermission();
            addSubCommand(new GiveCmd());
            addSubCommand(new InfoCmd());
            addSubCommand(new ReloadCmd());
        }

        @Override
        protected void executeSync(@Nonnull final CommandContext ctx) {
            ctx.sendMessage(Message.raw("/gcc give  - one Capture Crate (OP)"));
            ctx.sendMessage(Message.raw("/gcc info  - show captured mob data of held crate"));
            ctx.sendMessage(Message.raw("/gcc reload - re-read config.json (OP)"));
        }
    }

    /** /gcc reload — re-reads config.json (OP only). */
    public static class ReloadCmd extends AbstractPlayerCommand {
        public ReloadCmd() {
            super("reload", "Re-read config.json (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(
                @Nonnull final CommandContext ctx,
                @Nonnull final Store<EntityStore> store,
                @Nonnull final Ref<EntityStore> ref,
                @Nonnull final PlayerRef holder,
                @Nonnull final World world) {
            // Non-OP players get a reply and nothing is reloaded.
            if (!isOp(holder)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            final FenmenexCaptureCrate plugin = FenmenexCaptureCrate.INSTANCE;
            if (plugin == null) return;
            // Also rewrites config.json; the new blacklist applies to the next capture attempt
            // because blacklistNorm is replaced.
            plugin.loadConfig();
            // Shows the normalized entries, so the player sees them trimmed and lowercased.
            ctx.sendMessage(Message.raw("Config reloaded. Blacklist: "
                    + (plugin.blacklistNorm.isEmpty() ? "(empty - everything can be captured)" : String.join(", ", plugin.blacklistNorm))));
        }
    }

    /** /gcc give — gives the OP one Capture Crate. */
    public static class GiveCmd extends AbstractPlayerCommand {
        public GiveCmd() {
            super("give", "Give yourself one Capture Crate (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(
                @Nonnull final CommandContext ctx,
                @Nonnull final Store<EntityStore> store,
                @Nonnull final Ref<EntityStore> ref,
                @Nonnull final PlayerRef holder,
                @Nonnull final World world) {
            if (!isOp(holder)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            final com.hypixel.hytale.server.core.entity.entities.Player player =
                    store.getComponent(ref, com.hypixel.hytale.server.core.entity.entities.Player.getComponentType());
            if (player == null) return;
            // A new stack has no CapturedEntity key, so the crate counts as empty.
            com.hypixel.hytale.server.core.entity.entities.Player.giveItem(new ItemStack(CRATE_ITEM, 1), ref, store);
            ctx.sendMessage(Message.raw("Gave 1 Capture Crate."));
        }
    }

    /** /gcc info — dumps the captured-mob metadata of the held crate (debugging aid). */
    public static class InfoCmd extends AbstractPlayerCommand {
        public InfoCmd() {
            super("info", "Show captured mob data of held crate");
            requireNoPermission();
        }

        @Override
        protected void execute(
                @Nonnull final CommandContext ctx,
                @Nonnull final Store<EntityStore> store,
                @Nonnull final Ref<EntityStore> ref,
                @Nonnull final PlayerRef holder,
                @Nonnull final World world) {
            // Only reads the held stack's metadata; the crate and its contents are unchanged.
            final com.hypixel.hytale.server.core.entity.entities.Player player =
                    store.getComponent(ref, com.hypixel.hytale.server.core.entity.entities.Player.getComponentType());
            if (player == null) return;
            final com.hypixel.hytale.server.core.inventory.Inventory inv = player.getInventory();
            if (inv == null) { ctx.sendMessage(Message.raw("(no inventory)")); return; }
            final ItemStack item = inv.getActiveHotbarItem();
            if (item == null || item.isEmpty() || !CRATE_ITEM.equals(item.getItemId())) {
                ctx.sendMessage(Message.raw("Hold a Capture Crate in your active hand."));
                return;
            }
            final org.bson.BsonDocument meta = item.getMetadata();
            if (meta == null || !meta.containsKey(META_CAPTURED)) {
                ctx.sendMessage(Message.raw("Crate is empty."));
                return;
            }
            final org.bson.BsonDocument captured = meta.getDocument(META_CAPTURED);
            // "?" is shown when the captured document has no role key.
            final String role = captured.containsKey("NpcNameKey") ? captured.getString("NpcNameKey").getValue() : "?";
            ctx.sendMessage(Message.raw("Mob: " + role));
            if (meta.containsKey(META_EXTRA)) {
                final org.bson.BsonDocument extra = meta.getDocument(META_EXTRA);
                // Shown only when both values were captured, with one decimal, e.g. "HP: 12.0 /
                // 20.0".
                if (extra.containsKey("Hp") && extra.containsKey("HpMax"))
                    ctx.sendMessage(Message.raw("HP: " + String.format("%.1f", extra.getDouble("Hp").getValue())
                            + " / " + String.format("%.1f", extra.getDouble("HpMax").getValue())));
                if (extra.containsKey("Nameplate"))
                    ctx.sendMessage(Message.raw("Name: " + extra.getString("Nameplate").getValue()));
                if (extra.containsKey("Model")) {
                    final org.bson.BsonDocument mdoc = extra.getDocument("Model");
                    final String modelId = mdoc.containsKey("AssetId") ? mdoc.getString("AssetId").getValue() : "?";
                    ctx.sendMessage(Message.raw("Model: " + modelId));
                    if (mdoc.containsKey("Attachments")) {
                        final org.bson.BsonDocument adoc = mdoc.getDocument("Attachments");
                        final StringBuilder attachments = new StringBuilder();
                        // Attachments print as key=value pairs separated by commas.
                        for (final String key : adoc.keySet()) {
                            if (attachments.length() > 0) attachments.append(", ");
                            attachments.append(key).append("=").append(adoc.getString(key).getValue());
                        }
                        if (attachments.length() > 0)
                            ctx.sendMessage(Message.raw("Variant: " + attachments));
                    }
                }
                if (extra.containsKey("Hotbar")) {
                    final org.bson.BsonArray arr = extra.getArray("Hotbar");
                    if (!arr.isEmpty()) {
                        final StringBuilder sb = new StringBuilder();
                        for (final org.bson.BsonValue eVal : arr) {
                            if (!(eVal instanceof org.bson.BsonDocument e)) continue;
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(e.getString("ItemId").getValue());
                            final int qty = e.getInt32("Qty").getValue();
                            // Quantity is added only above 1: a stack of 3 prints as "id x3", a
                            // single item as just "id".
                            if (qty > 1) sb.append(" x").append(qty);
                        }
                        if (sb.length() > 0) ctx.sendMessage(Message.raw("Carrying: " + sb));
                    }
                }
            }
        }
    }
}
