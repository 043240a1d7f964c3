// Stand-in for the host's Commands: the server's command dispatch, the few commands the mod sends in their plainest form, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Knows time, weather, summon, setblock, tp/teleport, kill and tick; coordinates may be relative
 * (~). Anything else is answered in the player's chat as unknown.
 */
public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Runs a command typed with or without its leading slash, on the server thread, as the source's player. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = (command.startsWith("/") ? command.substring(1) : command).trim();
        String[] args = line.split("\\s+");
        ServerLevel level = (ServerLevel) source.entity().level();
        try {
            // Only these words are read, by splitting on spaces; the game parses commands with
            // Brigadier, so NBT arguments, execute and other syntax are not understood here.
            Component reply = switch (args[0]) {
                case "time" -> time(level, args);
                case "weather" -> weather(level, args);
                case "summon" -> summon(source, level, args);
                case "setblock" -> setblock(source, level, args);
                case "tp", "teleport" -> teleport(source, level, args);
                case "kill" -> kill(source, level, args);
                case "tick" -> tick(level, args);
                default -> throw new Failure("Unknown or incomplete command: " + line);
            };
            source.sendSystemMessage(reply);
        } catch (Failure | IllegalArgumentException | IndexOutOfBoundsException e) {
            String message = e instanceof Failure ? e.getMessage() : "Unknown or incomplete command: " + line;
            LOGGER.info("/{}: {}", line, message);
            source.sendSystemMessage(Component.literal(message));
        }
    }

    private static Component time(ServerLevel level, String[] args) {
        MinecraftServer server = level.getServer();
        switch (args[1]) {
            // Amounts are plain tick counts only, while the game also takes units such as 1d or
            // 20s.
            case "set" -> level.setDayTime(switch (args[2]) {
                case "day" -> 1000L;
                case "noon" -> 6000L;
                case "night" -> 13000L;
                case "midnight" -> 18000L;
                default -> Long.parseLong(args[2]);
            });
            case "add" -> level.setDayTime(level.getDayTime() + Long.parseLong(args[2]));
            case "query" -> {
                // The day time is given raw, while the game reports it modulo 24000.
                return Component.literal("The time is " + (args[2].equals("gametime") ? level.getGameTime() : level.getDayTime()));
            }
            default -> throw new IllegalArgumentException();
        }
        server.forceTimeSynchronization();
        return Component.literal("Set the time to " + level.getDayTime());
    }

    private static Component weather(ServerLevel level, String[] args) {
        // Any duration argument is ignored, and the packets go out at once, while the game sets a
        // weather duration.
        float rain = args[1].equals("clear") ? 0.0F : 1.0F;
        float thunder = switch (args[1]) {
            case "clear", "rain" -> 0.0F;
            case "thunder" -> 1.0F;
            default -> throw new IllegalArgumentException();
        };
        level.setRainLevel(rain);
        level.setThunderLevel(thunder);
        level.broadcast(new ClientboundGameEventPacket(rain > 0.0F ? ClientboundGameEventPacket.START_RAINING
                : ClientboundGameEventPacket.STOP_RAINING, 0.0F));
        level.broadcast(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rain));
        level.broadcast(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunder));
        return Component.literal("Set the weather to " + args[1]);
    }

    private static Component summon(CommandSourceStack source, ServerLevel level, String[] args) {
        EntityType<?> type = EntityType.byString(args[1]).orElseThrow(() -> new Failure("Unknown entity: " + args[1]));
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) {
            throw new Failure("Unable to summon entity: " + args[1]);
        }
        // NBT after the coordinates is ignored here.
        Vec3 pos = args.length >= 5 ? position(source, args, 2, true) : source.entity().position();
        entity.snapTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return Component.literal("Summoned new ").append(entity.getName());
    }

    private static Component setblock(CommandSourceStack source, ServerLevel level, String[] args) {
        Vec3 pos = position(source, args, 1, false);
        BlockPos blockPos = new BlockPos(Mth.floor(pos.x), Mth.floor(pos.y), Mth.floor(pos.z));
        BlockState state = blockState(args[4]);
        // Every refusal is reported as unloaded, while the game answers that the block could not
        // be set; modes such as destroy or keep are ignored.
        if (!level.setBlock(blockPos, state)) {
            throw new Failure("That position is not loaded");
        }
        return Component.literal("Changed the block at " + blockPos.getX() + ", " + blockPos.getY() + ", " + blockPos.getZ());
    }

    /** tp x y z [yRot xRot], or tp target x y z [yRot xRot]; the target is @s, @p or a player's name. */
    private static Component teleport(CommandSourceStack source, ServerLevel level, String[] args) {
        int at = isCoordinate(args[1]) ? 1 : 2;
        Entity target = at == 1 ? source.entity() : player(source, level, args[1]);
        // Relative coordinates count from the target here, while the game counts them from the
        // command's source.
        Vec3 pos = position(new CommandSourceStack(target, source.permission()), args, at, true);
        float yRot = args.length > at + 3 ? (float) coordinate(args[at + 3], target.getYRot(), false) : target.getYRot();
        float xRot = args.length > at + 4 ? (float) coordinate(args[at + 4], target.getXRot(), false) : target.getXRot();
        target.snapTo(pos.x, pos.y, pos.z, yRot, xRot);
        level.broadcast(new ClientboundTeleportEntityPacket(target.getId(), pos, Vec3.ZERO, yRot, xRot, false));
        return Component.literal("Teleported ").append(target.getName()).append(" to " + pos.x + ", " + pos.y + ", " + pos.z);
    }

    /** kill @e, kill @e[type=id], or kill a player's name / @s (left standing: the stand-in has no respawn). */
    private static Component kill(CommandSourceStack source, ServerLevel level, String[] args) {
        String selector = args[1];
        EntityType<?> type = null;
        if (selector.startsWith("@e[type=") && selector.endsWith("]")) {
            String id = selector.substring("@e[type=".length(), selector.length() - 1);
            type = EntityType.byString(id).orElseThrow(() -> new Failure("Unknown entity: " + id));
        } else if (!selector.equals("@e")) {
            throw new Failure("No entity was found");
        }
        List<Entity> killed = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof ServerPlayer) && (type == null || entity.getType() == type)) {
                killed.add(entity);
            }
        }
        if (killed.isEmpty()) {
            throw new Failure("No entity was found");
        }
        // Entities are removed outright, with no death or drops, unlike the game's kill.
        killed.forEach(entity -> level.removeEntity(entity, Entity.RemovalReason.KILLED));
        return Component.literal("Killed " + killed.size() + " entities");
    }

    private static Component tick(ServerLevel level, String[] args) {
        TickRateManager rates = level.tickRateManager();
        switch (args[1]) {
            // The rate has no range check here, while the game accepts only 1 to 10000.
            case "rate" -> rates.setTickRate(Float.parseFloat(args[2]));
            case "freeze" -> rates.setFrozen(true);
            case "unfreeze" -> rates.setFrozen(false);
            case "query" -> {
                return Component.literal("Target tick rate: " + rates.tickrate() + (rates.isFrozen() ? " (frozen)" : ""));
            }
            default -> throw new IllegalArgumentException();
        }
        level.broadcast(new ClientboundTickingStatePacket(rates.tickrate(), rates.isFrozen()));
        return Component.literal("Tick rate " + rates.tickrate() + (rates.isFrozen() ? ", frozen" : ""));
    }

    private static ServerPlayer player(CommandSourceStack source, ServerLevel level, String name) {
        if ((name.equals("@s") || name.equals("@p")) && source.entity() instanceof ServerPlayer self) {
            return self;
        }
        for (ServerPlayer player : level.players()) {
            // @p takes the first listed player, not the nearest one as in the game.
            if (player.getGameProfile().name().equals(name) || name.equals("@p")) {
                return player;
            }
        }
        throw new Failure("No player was found");
    }

    /** Three coordinates from args[from]; whole x and z are centred in their block when asked. */
    private static Vec3 position(CommandSourceStack source, String[] args, int from, boolean centre) {
        Vec3 base = source.entity().position();
        return new Vec3(coordinate(args[from], base.x, centre), coordinate(args[from + 1], base.y, false),
                coordinate(args[from + 2], base.z, centre));
    }

    private static boolean isCoordinate(String arg) {
        return arg.startsWith("~") || arg.matches("-?[0-9.]+");
    }

    private static double coordinate(String arg, double base, boolean centre) {
        // Local ^ coordinates are not read and fail as a bad number.
        if (arg.startsWith("~")) {
            return base + (arg.length() == 1 ? 0.0 : Double.parseDouble(arg.substring(1)));
        }
        double value = Double.parseDouble(arg);
        return centre && !arg.contains(".") ? value + 0.5 : value;
    }

    /** A block id with optional [property=value,...]. */
    private static BlockState blockState(String arg) {
        int bracket = arg.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? arg : arg.substring(0, bracket));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new Failure("Unknown block: " + arg);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String pair : arg.substring(bracket + 1, arg.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                Property<?> property = state.getValues().keySet().stream()
                        .filter(p -> p.getName().equals(kv[0])).findFirst()
                        .orElseThrow(() -> new Failure("Unknown property " + kv[0] + " of " + id));
                Comparable<?> value = property.getPossibleValues().stream()
                        .filter(v -> name(v).equals(kv[1])).findFirst()
                        .orElseThrow(() -> new Failure("Unknown value " + kv[1] + " of " + kv[0]));
                state = block.stateWith(state, property, value);
            }
        }
        return state;
    }

    private static String name(Comparable<?> value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : value.toString();
    }

    /** A command that could not run, with the reply that says why. */
    private static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message, null, false, false);
        }
    }
}
