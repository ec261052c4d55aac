// Stand-in of the game server: loads the plug-in named in manifest.json, makes one world "default" with
// one player at 0 64 0, and runs console lines from standard input on the world thread, each followed by
// a world tick (see README). Everything the player is sent is printed on standard output.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.adventure.farming.interactions.UseCaptureCrateInteraction;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import de.fenmenex.plotworld.FenmenexPlotWorld;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HytaleServer {
    public static ScheduledExecutorService SCHEDULED_EXECUTOR;

    private final CommandRegistry commands = new CommandRegistry();
    private final World world;
    private final Store<EntityStore> store;
    private final Ref<EntityStore> player;
    private final PlayerRef playerRef = new PlayerRef(UUID.randomUUID());

    public static void main(String[] args) throws Exception {
        SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
        Interaction.CODEC.register("UseCaptureCrate", UseCaptureCrateInteraction.class, UseCaptureCrateInteraction.CODEC);
        final HytaleServer server = new HytaleServer();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            final String[] words = line.trim().split("\\s+");
            try {
                CompletableFuture.runAsync(() -> {
                    server.run(words);
                    server.store.tick(0.05f);
                }, server.world::execute).get();
            } catch (final ExecutionException e) {
                System.out.println("Error: " + e.getCause());
            }
        }
        // Let the world's queue and then the scheduled tasks (which queue on the world) finish.
        CompletableFuture.runAsync(() -> {}, server.world::execute).get();
        SCHEDULED_EXECUTOR.shutdown();
        SCHEDULED_EXECUTOR.awaitTermination(1, TimeUnit.MINUTES);
        server.world.shutdown();
    }

    private HytaleServer() throws Exception {
        final JsonObject manifest;
        try (Reader r = new InputStreamReader(HytaleServer.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(r).getAsJsonObject();
        }
        final ComponentRegistry<EntityStore> systems = new ComponentRegistry<>();
        final Path dataDirectory = Path.of("mods", manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        JavaPlugin.load(manifest.get("Main").getAsString(), new JavaPluginInit(dataDirectory, this.commands, systems));
        this.world = new World("default", systems);
        this.store = this.world.getEntityStore().getStore();
        this.player = this.store.addEntity();
        this.store.putComponent(this.player, PlayerRef.getComponentType(), this.playerRef);
        this.store.putComponent(this.player, Player.getComponentType(),
                new Player(new Inventory(new ItemContainer((short) 9, this.player, this.store))));
        this.store.putComponent(this.player, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0)));
    }

    private void run(String[] words) {
        switch (words[0]) {
            case "op", "deop" -> PermissionsModule.get().setPermission(this.playerRef.getUuid(), "*", words[0].equals("op"));
            case "spawn" -> spawn(this.store, words[1], new Vector3d(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4])), options(words));
            case "npcs" -> printNpcs();
            case "craft" -> craft(words[1]);
            case "claim" -> FenmenexPlotWorld.get().claim(this.world.getName(), Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    UUID.randomUUID());
            case "use" -> use(words.length < 4 ? null
                    : new Vector3i(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            default -> {
                final AbstractCommand command = words[0].startsWith("/") ? this.commands.get(words[0].substring(1)) : null;
                if (command == null) System.out.println("Unknown: " + String.join(" ", words));
                else command.dispatch(words, 1, new CommandContext(this.playerRef), this.store, this.player, this.playerRef, this.world);
            }
        }
    }

    /** The player uses the held item on the block, or with none on the creature it aims at, through the
     *  interaction registered as "UseCaptureCrate"; prints the end state. */
    private void use(Vector3i block) {
        final CommandBuffer<EntityStore> cb = new CommandBuffer<>(this.store);
        final InteractionContext context = new InteractionContext(this.player, cb,
                block == null ? TargetUtil.getTargetEntity(this.player, cb) : null, block);
        Interaction.CODEC.create("UseCaptureCrate").run(context);
        System.out.println(context.getState().state);
    }

    /** The player crafts a recipe whose one output is the item: the event systems may cancel it, else it is given. */
    private void craft(String itemId) {
        final CraftRecipeEvent.Pre event = new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(itemId)));
        this.store.invoke(this.player, event);
        if (event.isCancelled()) {
            System.out.println("Crafting " + itemId + " cancelled.");
        } else {
            Player.giveItem(new ItemStack(itemId, 1), this.player, this.store);
            System.out.println("Crafted " + itemId + ".");
        }
    }

    /** The KEY=VALUE words of a line. */
    private static Map<String, String> options(String[] words) {
        final Map<String, String> options = new HashMap<>();
        for (final String word : words) {
            final int eq = word.indexOf('=');
            if (eq > 0) options.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return options;
    }

    /** Adds a creature of the role; options hp=CUR/MAX, name, scale, attach=SLOT:ID and item=ID[:DUR/MAX] as the console's spawn. */
    public static void spawn(Store<EntityStore> store, String role, Vector3d position, Map<String, String> options) {
        final Ref<EntityStore> ref = store.addEntity();
        final String[] hp = options.getOrDefault("hp", "100/100").split("/");
        final Map<String, String> attachments = new HashMap<>();
        if (options.containsKey("attach")) {
            final String[] attach = options.get("attach").split(":", 2);
            attachments.put(attach[0], attach[1]);
        }
        final Model.ModelReference model = new Model.ModelReference(role, Float.parseFloat(options.getOrDefault("scale", "1")), attachments, false);
        final NPCEntity npc = new NPCEntity(role, new Inventory(new ItemContainer((short) 9, ref, store)));
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, EntityStatMap.getComponentType(),
                new EntityStatMap(new EntityStatValue(Float.parseFloat(hp[0]), Float.parseFloat(hp[1]))));
        store.putComponent(ref, PersistentModel.getComponentType(), new PersistentModel(model));
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model.toModel()));
        if (options.containsKey("name")) store.ensureAndGetComponent(ref, Nameplate.getComponentType()).setText(options.get("name"));
        if (options.containsKey("item")) {
            final String[] item = options.get("item").split("[:/]");
            npc.getInventory().getHotbar().setItemStackForSlot((short) 0, item.length < 3 ? new ItemStack(item[0], 1)
                    : new ItemStack(item[0], 1, Double.parseDouble(item[1]), Double.parseDouble(item[2]), null));
        }
    }

    private void printNpcs() {
        this.store.forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
            for (int i = 0; i < chunk.size(); i++) {
                final Vector3d p = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
                final EntityStatValue hp = chunk.getComponent(i, EntityStatMap.getComponentType()).get(0);
                final Model model = chunk.getComponent(i, ModelComponent.getComponentType()).getModel();
                final Nameplate name = chunk.getComponent(i, Nameplate.getComponentType());
                final NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                final ItemContainer hotbar = npc.getInventory().getHotbar();
                final List<String> items = new ArrayList<>();
                for (short s = 0; s < hotbar.getCapacity(); s++) {
                    final ItemStack item = hotbar.getItemStack(s);
                    if (item != null) items.add(item.getItemId() + (item.getMaxDurability() > 0 ? ":" + item.getDurability() + "/" + item.getMaxDurability() : ""));
                }
                System.out.println(npc.getRoleName() + " " + p.x + " " + p.y + " " + p.z + " hp=" + hp.get() + "/" + hp.getMax()
                        + " model=" + model.assetId() + " scale=" + model.scale() + " attach=" + model.attachments()
                        + " name=" + (name == null ? "-" : name.getText()) + " hotbar=" + items);
            }
        });
    }
}
