/*
 * Builds the Brigadier tree for the weather subcommand and carries out each branch against the
 * level of the command source. An id is resolved through Weathers for the current dimension.
 * Vanilla weathers are driven through the server's WeatherData and setWeatherParameters, and all
 * others through WeatherSchedule's force, stop, schedule, clear and auto. Listing builds one
 * status line per weather through lines and vanillaLine, using name components whose hover shows a
 * description and whose click suggests a matching command. Times are kept in ticks (20 per second)
 * and shown through duration.
 */
package me.welbevik.unbound.weather;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.WeatherData;

/**
 * The {@code weather} subcommand of {@code /unbound}.
 */
public final class WeatherCommand {

    /** Ticks that vanilla weather timers are pushed out to when held off. */
    private static final int HOLD = 2400000;

    /**
     * Prefix of every message key built here; each message appends its own suffix, so "on" becomes
     * commands.unbound.weather.on.
     */
    private static final String KEY = "commands.unbound.weather.";

    private WeatherCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Brigadier tries a matching literal before the id argument, so an id spelled list, clear
        // or auto lands in those branches instead. A bare "on" passes 0 seconds, which on reads as
        // "no length given". Both seconds arguments stop at 604800, one week.
        return Commands.literal("weather")
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource()))
                        .then(Commands.literal("all").executes(context -> listAll(context.getSource()))))
                .then(Commands.literal("clear").executes(context -> clear(context.getSource())))
                .then(Commands.literal("auto").executes(context -> auto(context.getSource())))
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests(WeatherCommand::suggest)
                        .then(Commands.literal("on")
                                .executes(context -> on(context, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 7 * 24 * 60 * 60))
                                        .executes(context -> on(context, IntegerArgumentType.getInteger(context, "seconds")))))
                        .then(Commands.literal("off").executes(WeatherCommand::off))
                        .then(Commands.literal("next")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 7 * 24 * 60 * 60))
                                        .executes(context -> next(context, IntegerArgumentType.getInteger(context, "seconds"))))));
    }

    /**
     * Suggests the weather ids of this dimension, then those found only in other worlds,
     * each with the worlds it belongs to.
     */
    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> context,
                                                          SuggestionsBuilder builder) {
        ResourceKey<Level> dimension = context.getSource().getLevel().dimension();
        // Lowercased so the typed text matches ids in any case.
        String partial = builder.getRemaining().toLowerCase(Locale.ROOT);

        Map<String, List<Weather>> elsewhere = new LinkedHashMap<>();
        // Ids of this dimension, so the same id found in another world is not suggested a second
        // time.
        List<String> here = new ArrayList<>();

        for (Weather weather : Weathers.of(dimension)) {
            here.add(weather.id());
            if (SharedSuggestionProvider.matchesSubStr(partial, weather.id())) {
                builder.suggest(StringArgumentType.escapeIfRequired(weather.id()), weatherName(weather.id()));
            }
        }

        for (World world : Worlds.ALL) {
            // The current dimension was already handled above.
            if (world.dimension().equals(dimension)) continue;
            for (Weather weather : Weathers.of(world.dimension())) {
                if (here.contains(weather.id()) || !SharedSuggestionProvider.matchesSubStr(partial, weather.id())) {
                    continue;
                }
                // Several worlds sharing one id are grouped under it, and the LinkedHashMap keeps
                // ids in first-seen order.
                elsewhere.computeIfAbsent(weather.id(), id -> new ArrayList<>()).add(weather);
            }
        }

        for (Map.Entry<String, List<Weather>> entry : elsewhere.entrySet()) {
            MutableComponent where = Component.empty();
            // Joins the world names with commas, so two worlds A and B give "A, B".
            for (int i = 0; i < entry.getValue().size(); i++) {
                where.append(i == 0 ? Component.empty() : Component.literal(", "))
                        .append(worldName(entry.getValue().get(i).dimension()));
            }
            builder.suggest(StringArgumentType.escapeIfRequired(entry.getKey()),
                    Component.translatable(KEY + "suggest_other", weatherName(entry.getKey()), where));
        }

        return builder.buildFuture();
    }

    /**
     * Resolves the argument, or explains why it cannot: a weather of another world names
     * where it sits, and offers the command that gets there.
     */
    private static Weather weather(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "id");
        CommandSourceStack source = context.getSource();
        Weather here = Weathers.get(source.getLevel().dimension(), id);
        if (here != null) return here;

        // Takes the first weather across all worlds with this id, which is enough to name one
        // place it exists.
        Weather elsewhere = Weathers.all().stream()
                .filter(weather -> weather.id().equals(id))
                .findFirst()
                .orElse(null);
        // Both failure paths return null, and every caller then returns 0 as the command result.
        if (elsewhere == null) {
            source.sendFailure(Component.translatable(KEY + "unknown", id));
            return null;
        }

        // For id x in a dimension whose identifier is ns:p, this is "/execute in ns:p run unbound
        // weather x on".
        String command = "/execute in " + elsewhere.dimension().identifier() + " run unbound weather " + id + " on";
        source.sendFailure(Component.translatable(KEY + "elsewhere",
                name(elsewhere),
                worldName(elsewhere.dimension()),
                Component.literal(command).withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(command)).withUnderlined(true))));
        return null;
    }

    /**
     * Starts it for {@code seconds}, or, when there is no number, for a vanilla-sampled
     * length or whatever the schedule picks.
     */
    private static int on(CommandContext<CommandSourceStack> context, int seconds) {
        Weather weather = weather(context);
        if (weather == null) return 0;

        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();

        int ticks;
        // A vanilla weather is started directly through the server's weather parameters. Any other
        // weather is handed to WeatherSchedule.force, whose return value is the length that gets
        // reported.
        if (weather.vanilla()) {
            if (seconds > 0) {
                // At most 604800 * 20 = 12,096,000 ticks, which fits in an int.
                ticks = seconds * 20;
            } else {
                IntProvider ordinary = weather.kind() == Weather.Kind.THUNDER
                        ? ServerLevel.THUNDER_DURATION
                        : ServerLevel.RAIN_DURATION;
                ticks = ordinary.sample(level.getRandom());
            }
            // A clear time of 0 with raining set to true starts rain for the given ticks, and
            // thunder as well when the kind is THUNDER.
            source.getServer().setWeatherParameters(0, ticks, true, weather.kind() == Weather.Kind.THUNDER);
        } else {
            // Passes 0 when no seconds were given, leaving the length to the schedule.
            ticks = WeatherSchedule.force(level, weather, seconds * 20);
        }

        // The true argument also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.translatable(KEY + "on", name(weather), duration(ticks)), true);
        return 1;
    }

    private static int off(CommandContext<CommandSourceStack> context) {
        Weather weather = weather(context);
        if (weather == null) return 0;

        CommandSourceStack source = context.getSource();
        if (weather.vanilla()) {
            // Uses the same hold as clear, so the weather does not return on its own.
            stopVanilla(source.getServer(), weather.kind());
        } else {
            WeatherSchedule.stop(source.getLevel(), weather);
        }
        source.sendSuccess(() -> Component.translatable(KEY + "off", name(weather)), true);
        return 1;
    }

    /**
     * Schedules it to start in {@code seconds}.
     */
    private static int next(CommandContext<CommandSourceStack> context, int seconds) {
        Weather weather = weather(context);
        if (weather == null) return 0;

        CommandSourceStack source = context.getSource();
        if (weather.vanilla()) {
            WeatherData data = source.getServer().getWeatherData();
            // Zeroed so a clear-weather timer, which the listing treats as coming first, cannot
            // delay the new start.
            data.setClearWeatherTime(0);
            if (weather.kind() == Weather.Kind.THUNDER) {
                // Thunder is switched off so that the expiring timer turns it on. A seconds value
                // of 0 becomes a 1-tick timer rather than 0.
                data.setThundering(false);
                data.setThunderTime(Math.max(1, seconds * 20));
                // Thunder needs rain, so a clear sky gets rain at the same moment.
                if (!data.isRaining()) {
                    data.setRainTime(Math.max(1, seconds * 20));
                }
            } else {
                // The timer toggles rain, so current rain ends first and the timer starts it again.
                data.setRaining(false);
                data.setRainTime(Math.max(1, seconds * 20));
            }
        } else {
            WeatherSchedule.schedule(source.getLevel(), weather, seconds * 20);
        }

        // Reports the requested time, not the 1-tick minimum used above.
        source.sendSuccess(() -> Component.translatable(KEY + "scheduled", name(weather), duration(seconds * 20L)), true);
        return 1;
    }

    /** Stops all weather in this world. */
    private static int clear(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<Weather> weather = Weathers.of(level.dimension());

        // A world with no weathers fails with "none", returning 0 and changing nothing.
        if (weather.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "none"));
            return 0;
        }

        WeatherSchedule.clear(level);

        if (weather.stream().anyMatch(Weather::vanilla)) {
            // RAIN is passed for any vanilla weather, because the rain path of stopVanilla turns
            // off rain and thunder together.
            stopVanilla(source.getServer(), Weather.Kind.RAIN);
        }

        source.sendSuccess(() -> Component.translatable(KEY + "clear"), true);
        return 1;
    }

    /**
     * Hands the weather of this world back to its own schedule.
     */
    private static int auto(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<Weather> weather = Weathers.of(level.dimension());

        if (weather.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "none"));
            return 0;
        }

        // Scheduled weathers go back to their schedule first. The vanilla timers are reset below
        // only if this world has a vanilla weather.
        WeatherSchedule.auto(level);

        // A thunder timer still pushed far out gets an ordinary vanilla delay again.
        if (weather.stream().anyMatch(Weather::vanilla)) {
            WeatherData data = source.getServer().getWeatherData();
            data.setClearWeatherTime(0);
            // 1,200,000 is half of HOLD. A thunder timer above it counts as a leftover hold and is
            // resampled from the vanilla rain delay.
            if (data.getThunderTime() > 1200000) {
                data.setThunderTime(ServerLevel.RAIN_DELAY.sample(level.getRandom()));
            }
        }

        source.sendSuccess(() -> Component.translatable(KEY + "auto"), true);
        return 1;
    }

    /** Ends the vanilla weather and pushes its next start {@link #HOLD} ticks away. */
    private static void stopVanilla(MinecraftServer server, Weather.Kind kind) {
        // Thunder stops only thunder and leaves any rain running, with the thunder timer pushed
        // out. Rain sets a clear-weather time of HOLD with rain and thunder both off. HOLD is
        // 2,400,000 ticks, 120,000 seconds, about 33.3 hours.
        if (kind == Weather.Kind.THUNDER) {
            WeatherData data = server.getWeatherData();
            data.setThundering(false);
            data.setThunderTime(HOLD);
        } else {
            server.setWeatherParameters(HOLD, 0, false, false);
        }
    }

    private static int list(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<Weather> weather = Weathers.of(level.dimension());
        if (weather.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "none"));
            return 0;
        }

        // Header naming the world and its dimension identifier.
        source.sendSuccess(() -> Component.translatable(KEY + "list",
                Component.translatable(KEY + "world", worldName(level.dimension()), level.dimension().identifier().toString())), false);

        // Notice shown when WeatherSchedule reports that the level is not advancing; the lines
        // below then read as still.
        if (!WeatherSchedule.advancing(level)) {
            source.sendSuccess(() -> Component.translatable(KEY + "frozen"), false);
        }

        lines(source, level, false).forEach(line -> source.sendSuccess(() -> line, false));
        source.sendSuccess(() -> Component.translatable(KEY + "see_all")
                .withStyle(style -> style.withColor(0x9AA0B0).withClickEvent(new ClickEvent.SuggestCommand("/unbound weather list all"))), false);
        // The command result is the number of weathers in this world.
        return weather.size();
    }

    /** Lists the weather of every world that has any. */
    private static int listAll(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ResourceKey<Level> here = source.getLevel().dimension();

        source.sendSuccess(() -> Component.translatable(KEY + "list_all"), false);

        // The frozen notice is based on the source's level only, even though other worlds are
        // listed.
        if (!WeatherSchedule.advancing(source.getLevel())) {
            source.sendSuccess(() -> Component.translatable(KEY + "frozen"), false);
        }

        // Counts the status lines shown across all worlds. A world with no server level
        // contributes none.
        int count = 0;
        for (World world : Worlds.ALL) {
            if (Weathers.of(world.dimension()).isEmpty()) continue;

            ServerLevel level = server.getLevel(world.dimension());
            boolean present = world.dimension().equals(here);

            // The source's own world is marked world_here and coloured differently. Other worlds
            // get names that point to an execute-in command.
            MutableComponent name = Component.translatable(present ? KEY + "world_here" : KEY + "world",
                    worldName(world.dimension()), world.dimension().identifier().toString())
                    .withStyle(style -> style.withColor(present ? 0xF0C860 : 0x80D8E0));
            source.sendSuccess(() -> name, false);

            if (level == null) {
                // The server has no level for this world.
                source.sendSuccess(() -> Component.translatable(KEY + "world_absent"), false);
                continue;
            }

            for (Component line : lines(source, level, !present)) {
                MutableComponent indented = Component.literal("  ").append(line);
                source.sendSuccess(() -> indented, false);
                count++;
            }
        }
        return count;
    }

    /**
     * One status line per weather of the level: vanilla weathers first, then the scheduled ones.
     */
    private static List<Component> lines(CommandSourceStack source, ServerLevel level, boolean otherWorld) {
        List<Component> lines = new ArrayList<>();

        // Read once and used for every scheduled line below.
        boolean running = WeatherSchedule.advancing(level);

        for (Weather weather : Weathers.of(level.dimension())) {
            if (weather.vanilla()) {
                lines.add(vanillaLine(source.getServer(), level, weather, otherWorld));
            }
        }

        // Spectators do not count as occupying the level. This decides between the unknown_next
        // and not_met messages and whether waiting applies.
        boolean occupied = level.players().stream().anyMatch(player -> !player.isSpectator());
        long clock = level.getOverworldClockTime();

        // The first matching check wins: running, held, not advancing, no due time, due now with
        // nobody present, and finally a countdown.
        for (WeatherSchedule.State state : WeatherSchedule.describe(level)) {
            Component name = otherWorld ? nameThere(state.weather()) : name(state.weather());

            MutableComponent line;
            if (state.running()) {
                line = Component.translatable(KEY + "running", name, duration(state.left()));
            } else if (state.held()) {
                line = Component.translatable(KEY + "held", name);
            } else if (!running) {
                line = Component.translatable(KEY + "still", name);
            } else if (state.due() < 0L) {
                line = Component.translatable(KEY + (occupied ? "unknown_next" : "not_met"), name);
            } else if (state.due() == 0L && !occupied) {
                line = Component.translatable(KEY + "waiting", name);
            } else {
                // Not before the weather is allowed again, whatever the timer says.
                long due = Math.max(state.due(), state.weather().untilAllowed(clock));
                line = Component.translatable(state.weather().timed()
                                ? KEY + "next_timed"
                                : KEY + "next",
                        name, duration(due));
            }
            lines.add(line);
        }

        return lines;
    }

    private static Component vanillaLine(MinecraftServer server, ServerLevel level, Weather weather, boolean otherWorld) {
        Component name = otherWorld ? nameThere(weather) : name(weather);

        WeatherData data = server.getWeatherData();
        boolean thunder = weather.kind() == Weather.Kind.THUNDER;
        // Thunder counts as active only while it is also raining.
        boolean active = thunder ? data.isRaining() && data.isThundering() : data.isRaining();

        if (!WeatherSchedule.advancing(level)) {
            return Component.translatable(active ? KEY + "running_still" : KEY + "still", name);
        }

        if (active) {
            long left = thunder ? data.getThunderTime() : data.getRainTime();
            return Component.translatable(KEY + "running", name, duration(left));
        }

        long cleared = data.getClearWeatherTime();
        // The same 1,200,000 threshold as auto, so a sky held by clear or off shows as held rather
        // than as a distant next start.
        if (cleared > 1200000 || (thunder && data.getThunderTime() > 1200000)) {
            return Component.translatable(KEY + "held", name);
        }

        // A clear-weather timer comes first; otherwise the weather's own timer.
        long until = cleared > 0 ? cleared
                : thunder ? data.getThunderTime()
                : data.getRainTime();
        return Component.translatable(KEY + "next", name, duration(until));
    }

    private static Component name(Weather weather) {
        // Translation key of the weather's name; the hover text uses the same key with ".desc".
        String key = "weather.unbound." + weather.id();
        return Component.translatable(KEY + "name",
                        Component.translatable(key), weather.id())
                .withStyle(style -> style
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(key + ".desc")))
                        .withClickEvent(new ClickEvent.SuggestCommand("/unbound weather " + weather.id() + " on")));
    }

    /** Offers the command that reaches it, which {@code on} on its own would not. */
    private static Component nameThere(Weather weather) {
        String key = "weather.unbound." + weather.id();
        String command = "/execute in " + weather.dimension().identifier() + " run unbound weather " + weather.id() + " on";
        // The hover adds a coloured line naming the one world where the weather exists.
        MutableComponent tooltip = Component.translatable(key + ".desc").append("\n\n")
                .append(Component.translatable(KEY + "only_there", worldName(weather.dimension()))
                        .withStyle(style -> style.withColor(0xF0C860)));

        return Component.translatable(KEY + "name",
                        Component.translatable(key), weather.id())
                .withStyle(style -> style
                        .withHoverEvent(new HoverEvent.ShowText(tooltip))
                        .withClickEvent(new ClickEvent.SuggestCommand(command)));
    }

    private static Component weatherName(String id) {
        return Component.translatable("weather.unbound." + id);
    }

    private static Component worldName(ResourceKey<Level> dimension) {
        World world = Worlds.of(dimension);
        // A dimension not found in Worlds falls back to its identifier path as the key suffix.
        return Component.translatable(KEY + "world." + (world == null ? dimension.identifier().getPath() : world.id()));
    }

    /** Read at the scale it is most useful at: minutes by the minute, hours by the tenth. */
    private static Component duration(long ticks) {
        // Integer division truncates and negatives clamp to 0, so 39 ticks show as 1 second.
        long total = Math.max(0, ticks / 20);
        if (total < 120) {
            return Component.translatable(KEY + "seconds", total);
        } else if (total < 7_200) {
            // 5400 seconds gives 90 minutes.
            return Component.translatable(KEY + "minutes", Math.round(total / 60d));
        }

        // Dividing by 360, rounding and dividing by 10 keeps one decimal; 9000 seconds gives 25 /
        // 10 = 2.5 hours.
        return Component.translatable(KEY + "hours", Math.round(total / 360d) / 10d);
    }
}
