package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.progress.Goal;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Поиск по журналу. Индекс строится из текста стадии, её предмета и его рецепта, связанных предметов,
 * цели стадии, босса и миров, к которым стадия относится.
 */
public final class JournalSearch {
    private static final int GOAL_ITEMS = 64;
    /**
     * Each article has a space on both sides because folded text starts and ends with a space. See
     * whole().
     */
    private static final String[] ARTICLES = {" the ", " a ", " an "};
    /** {@code null}, пока индекс не построен. */
    private static @Nullable List<Entry> index;
    /**
     * Indexed names are translated, so a change of the selected language forces a rebuild.
     */
    private static @Nullable String indexLanguage;
    /**
     * builtMillis and words only feed describeIndex().
     */
    private static long builtMillis;
    private static int words;

    /**
     * Итог поиска.
     *
     * @param query      запрос как есть
     * @param nodes      найденные видимые стадии в порядке показа: сначала те, чей заголовок совпал
     *                   с запросом целиком, затем остальные, в каждой группе по порядку глав
     * @param hidden     сколько совпавших стадий ещё заперто и потому не показано
     * @param chapters   сколько стадий найдено в каждой главе
     * @param exact      первая стадия с совпавшим заголовком или {@code -1}
     */
    public record Result(String query, int[] nodes, int hidden, int[] chapters, int exact) {
        public boolean contains(int node) {
            return indexOf(node) >= 0;
        }

        public int indexOf(int node) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] == node) return i;
            }
            return -1;
        }

        public int in(Guide.Chapter chapter) {
            return chapters[chapter.ordinal()];
        }

        /**
         * Первая найденная стадия главы. {@code -1}, если в этой главе ничего не найдено.
         */
        public int firstIn(Guide.Chapter chapter) {
            for (int node : nodes) {
                if (Guide.NODES.get(node).chapter() == chapter) return node;
            }
            return -1;
        }
    }

    private JournalSearch() {
    }

    /**
     * Ищет запрос по индексу журнала: видимые стадии попадают в ответ, запертые только считаются.
     */
    public static Result find(String query, Progress progress, GuideRecipes recipes) {
        var needles = needles(query);
        int[] chapters = new int[Guide.Chapter.values().length];
        // A query with no words matches nothing, not everything, and every chapter count stays
        // zero.
        if (needles.length == 0) return new Result(query, new int[0], 0, chapters, -1);
        List<Entry> index = index(recipes);
        var nodes = new ArrayList<Integer>();
        var exact = new ArrayList<Integer>();
        // The query without a leading article is compared with each stored title, so "The Rift"
        // and "rift" both hit a stage titled "Rift" as exact.
        String whole = whole(fold(query));
        int hidden = 0;
        for (int n = 0; n < Guide.NODES.size() && n < index.size(); n++) {
            GuideNode node = Guide.NODES.get(n);
            GuideNode.State state = node.state(progress);
            // Only AVAILABLE and DONE stages are shown. A match in any other state only raises
            // hidden.
            boolean visible = state == GuideNode.State.AVAILABLE || state == GuideNode.State.DONE;
            Entry entry = index.get(n);
            // У доступной, ещё не пройденной стадии текст не ищется.
            if (!matches(entry, needles, state != GuideNode.State.AVAILABLE)) continue;
            if (visible) {
                nodes.add(n);
                // Chapter counts and exact matches include shown stages only.
                chapters[node.chapter().ordinal()]++;
                if (entry.title().equals(whole)) exact.add(n);
            } else {
                hidden++;
            }
        }
        // List.sort is stable, so stages within one chapter keep their guide order.
        Comparator<Integer> inChapter = Comparator.comparingInt(n -> Guide.NODES.get(n).chapter().ordinal());
        nodes.sort(inChapter);
        if (!exact.isEmpty()) {
            exact.sort(inChapter);
            // Exact matches are already in nodes. They are pulled out and put back at the front,
            // so each stage still appears once.
            nodes.removeAll(exact);
            nodes.addAll(0, exact);
        }
        return new Result(query, nodes.stream().mapToInt(n -> n).toArray(), hidden, chapters,
                exact.isEmpty() ? -1 : exact.getFirst());
    }

    /**
     * Every needle must hit. Each may hit open, or story when body is true. Needles have a leading
     * space and no trailing one, so " rif" matches " rift " at the word start but not " drift ".
     */
    private static boolean matches(Entry entry, String[] needles, boolean body) {
        for (String needle : needles) {
            if (!entry.open().contains(needle) && !(body && entry.story().contains(needle))) return false;
        }
        return true;
    }

    /**
     * Нормализованный текст без начального артикля — для сравнения заголовка с запросом целиком.
     */
    private static String whole(String folded) {
        for (String article : ARTICLES) {
            // The length check leaves a query that is only an article, such as " the ", unchanged.
            if (folded.startsWith(article) && folded.length() > article.length()) {
                // Cutting one character short keeps the article's trailing space as the new
                // leading space: " the rift " becomes " rift ".
                return folded.substring(article.length() - 1);
            }
        }
        return folded;
    }

    /**
     * Слова запроса, каждое с пробелом спереди, как в индексе, — так совпадение ищется с начала слова.
     * Повторы отбрасываются.
     */
    private static String[] needles(String query) {
        String folded = fold(query).trim();
        if (folded.isEmpty()) return new String[0];
        // Folded text has single spaces, so splitting on one space yields the words. A duplicate
        // would only repeat the same test.
        return Arrays.stream(folded.split(" "))
                .filter(word -> !word.isEmpty())
                .distinct()
                .map(word -> " " + word)
                .toArray(String[]::new);
    }

    /**
     * Нормализация: строчные, ё как е, коды форматирования выброшены, слова разделены одним пробелом,
     * пробел есть и в начале, и в конце.
     */
    static String fold(String s) {
        // The two extra characters are for the leading and trailing space.
        var out = new StringBuilder(s.length() + 2).append(' ');
        // Starting in a gap means leading punctuation adds nothing, so the output has exactly one
        // leading space.
        boolean gap = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // § starts a two-character formatting code, and both characters are dropped. A § at
            // the very end just ends the loop.
            if (c == '§') {
                i++;
                continue;
            }
            // Апострофы и знак ударения выбрасываем, чтобы слова с ними находились и без них.
            if (c == '\'' || c == '\u2019' || c == '\u0301') continue; // ' ’ и комбинирующее ударение
            c = Character.toLowerCase(c);
            // This runs after lowercasing, so Ё also becomes е.
            if (c == 'ё') c = 'е';
            // Any run of characters that are neither letters nor digits becomes one space:
            // "Rock-Salt!!" folds to " rock salt ".
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
                gap = false;
            } else if (!gap) {
                out.append(' ');
                gap = true;
            }
        }
        // Input with no letters or digits folds to a single space.
        if (!gap) out.append(' ');
        return out.toString();
    }

    private static List<Entry> index(GuideRecipes recipes) {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        // The cached index is kept while both the language and the stage count are unchanged.
        if (index != null && language.equals(indexLanguage) && index.size() == Guide.NODES.size()) {
            return index;
        }
        long started = System.nanoTime();
        var items = new ArrayList<ItemStack>();
        // Only this mod's items serve as candidates for holding goals. They are collected once per
        // build, not once per stage.
        for (Item item : BuiltInRegistries.ITEM) {
            if ("unbound".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) {
                items.add(new ItemStack(item));
            }
        }
        var built = new ArrayList<Entry>(Guide.NODES.size());
        int count = 0;
        for (GuideNode node : Guide.NODES) {
            Entry entry;
            try {
                entry = entry(node, recipes, items);
            } catch (RuntimeException e) {
                // Если что-то не сосчиталось, стадия всё равно находится — по своему названию.
                ModCommon.LOGGER.warn("Journal search: stage {} indexed by its title only", node.id(), e);
                String title = fold(Texts.title(node.id()).getString());
                // The story is a single space, which no needle (a space plus a word) can match.
                entry = new Entry(title, " ", whole(title));
            }
            count += (int) Arrays.stream((entry.open() + entry.story()).split(" "))
                    .filter(word -> !word.isEmpty()).count();
            built.add(entry);
        }
        // The static fields are set only after every stage has been indexed.
        index = built;
        indexLanguage = language;
        builtMillis = (System.nanoTime() - started) / 1_000_000L;
        words = count;
        ModCommon.LOGGER.debug("Journal search index ({}): {} stages, {} words, {} ms",
                language, built.size(), count, builtMillis);
        return built;
    }

    private static Entry entry(GuideNode node, GuideRecipes recipes, List<ItemStack> items) {
        String id = node.id();
        // open — заголовок, задача и имена, связанные со стадией; story — текст стадии и факты о ней.
        String title = Texts.title(id).getString();
        var open = new StringBuilder();
        open.append(title).append('\n').append(Texts.task(node).getString()).append('\n');

        // Предмет стадии и то, из чего он крафтится.
        var nouns = new LinkedHashSet<String>();
        // A stage may have no item, and air is skipped as well.
        Item item = node.item() == null ? null : node.item().get();
        if (item != null && item != Items.AIR) {
            nouns.add(name(item));
            GuideRecipes.Recipe recipe = recipes.of(item);
            if (recipe != null) {
                for (GuideRecipes.Part part : recipe.grid()) {
                    if (!part.isEmpty()) nouns.add(name(part.item()));
                }
            }
        }
        for (Item related : Guide.seeAlso(id)) nouns.add(name(related));

        goal(node.goal(), items, nouns);
        String boss = Guide.boss(id);
        if (boss != null) entity(boss, nouns);
        World given = Guide.masterWorld(id);
        if (given != null) nouns.add(Texts.world(given).getString());
        // Миры, чья посадка или стадия — эта.
        for (World world : Worlds.ALL) {
            if (!world.landingId().equals(id) && !world.nodeId().equals(id)) continue;
            nouns.add(Texts.world(world).getString());
        }
        for (String noun : nouns) open.append(noun).append('\n');

        var story = new StringBuilder(Texts.story(id).getString());
        // Факты о небесном теле, разломе или жерле, если стадия о них.
        SkyBody body = id.startsWith("body/") ? SkyMap.body(id.substring(5)) : null;
        Rift rift = id.startsWith("rift/") ? SkyMap.rift(id.substring(5)) : null;
        Vent vent = id.startsWith("vent/") ? SkyMap.vent(id.substring(5)) : null;
        if (body != null) story.append('\n').append(Texts.facts(body).getString());
        else if (rift != null) story.append('\n').append(Texts.facts(rift).getString());
        else if (vent != null) story.append('\n').append(Texts.facts(vent).getString());

        // Newlines between parts fold into spaces, so adjacent names never run together.
        return new Entry(fold(open.toString()), fold(story.toString()), whole(fold(title)));
    }

    private static void goal(Goal goal, List<ItemStack> items, Set<String> out) {
        // A pattern switch must be exhaustive, so a new Goal kind needs a case here before this
        // compiles.
        switch (goal) {
            case Goal.Holding holding -> {
                // Имена первых GOAL_ITEMS предметов мода, подходящих под цель.
                int taken = 0;
                for (ItemStack stack : items) {
                    // The cap applies per holding goal, so each branch of an Either gets its own
                    // 64.
                    if (taken >= GOAL_ITEMS) break;
                    if (holding.test().test(stack)) {
                        out.add(stack.getHoverName().getString());
                        taken++;
                    }
                }
            }
            case Goal.Known known -> {
                for (String key : known.keys()) key(key, out);
            }
            case Goal.Either either -> either.goals().forEach(g -> goal(g, items, out));
            case Goal.Alone alone -> goal(alone.goal(), items, out);
            case Goal.Granted granted -> {
                // Имён не добавляет.
            }
            case Goal.Custom custom -> {
                // An addon's own test names nothing either.
            }
        }
    }

    /**
     * Имена, которые называет один ключ цели: структуры, погода, события, народы, сущности и миры.
     */
    private static void key(String key, Set<String> out) {
        boolean any = key.endsWith("/") || key.endsWith("*");
        String bare = any ? key.substring(0, key.length() - 1) : key;
        // split drops trailing empty strings, so "weather/" gives just ["weather"] and id stays
        // empty.
        String[] parts = bare.split("/");
        String kind = parts[0];
        String id = parts.length > 1 ? parts[1] : "";
        if (id.isEmpty()) {
            // Ключ без id называет все значения своего вида.
            switch (kind) {
                case "weather" -> Weathers.all().forEach(w -> lang("weather.unbound." + w.id(), out));
                case "survived" -> Events.all().forEach(e -> lang("event.unbound." + e.id() + ".name", out));
                case "native" -> NativeRoster.all().keySet()
                        .forEach(p -> lang("native.unbound." + p + ".people", out));
                default -> {
                }
            }
            return;
        }
        switch (kind) {
            case "structure" -> {
                if (!any) lang("structure.unbound." + id + ".name", out);
            }
            case "weather" -> lang("weather.unbound." + id, out);
            case "survived" -> lang("event.unbound." + id + ".name", out);
            case "native" -> lang("native.unbound." + id + ".people", out);
            default -> {
            }
        }
        // Части пути после вида могут быть сущностями или мирами.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            entity(parts[i], out);
            World given = Worlds.byId(parts[i]);
            if (given != null && !any) out.add(Texts.world(given).getString());
        }
    }

    private static void entity(String id, Set<String> out) {
        lang("entity.unbound." + id, out);
    }

    private static void lang(String key, Set<String> out) {
        var language = Language.getInstance();
        // A missing translation key adds nothing, so a raw key never lands in the index.
        if (language.has(key)) out.add(language.getOrDefault(key));
    }

    private static String name(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    /** Сводка об индексе для отладки. */
    public static String describeIndex() {
        return index == null ? "index not built" :
                String.format(Locale.ROOT, "index %s: %d stages, %d words, built in %d ms",
                        indexLanguage, index.size(), words, builtMillis);
    }

    /** Проиндексированный текст стадии {@code id}. Для отладки поиска. */
    public static String indexed(String id) {
        int n = -1;
        for (int i = 0; i < Guide.NODES.size(); i++) if (Guide.NODES.get(i).id().equals(id)) n = i;
        // Returns "-" when the index is not built or the id is unknown.
        return index == null || n < 0 || n >= index.size() ? "-"
                : "open[" + index.get(n).open().trim() + "] story[" + index.get(n).story().trim() + "]";
    }

    /**
     * Проиндексированная стадия.
     *
     * @param open  заголовок, задача и связанные имена; ищется всегда
     * @param story текст стадии и факты о ней; ищется не у всякой стадии
     * @param title заголовок без артикля, для совпадения с запросом целиком
     */
    private record Entry(String open, String story, String title) {
    }
}
