package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import me.welbevik.unbound.block.Blueprint;
import me.welbevik.unbound.block.Blueprints;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.spectral.SpectralMarks;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkyStar;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.research.ResearchCatalog;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {

    private record Box(int x, int y, int w, int h) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private final GuideRecipes recipes = GuideRecipes.load();

    private final List<Item> recipeTrail = new ArrayList<>();

    private float detailsScroll, detailsTarget;

    private float cardsScroll, cardsTarget;

    private @Nullable String selected;

    private @Nullable Box questLink, spectraLink;

    private static final Set<String> SPECTRAL_NODES = Set.of(
            "spectral_lab", "spectrum", "spectrograph", "helium",
            "life_signs", "ore_scanner", "unknown_sample", "weak_spot", "handbook_complete");

    private GuideRecipes.@Nullable Part pointedPart;

    private boolean pointedBack;

    private void drawNode(GuiGraphicsExtractor g, GuideNode node, GuideNode.State state, float cx, float cy, float t) {
        int size = 80;
        if (state == GuideNode.State.AVAILABLE) {
            float pulse = 0.55f + 0.45f * Mth.sin(t * 3f);
            // Pulse runs from 0.1 to 1, so the halo alpha swings between 0.39 and 0.75.
            Ui.centered(g, "journal/halo", cx, cy, Math.round(size * 1.7f), Ui.alpha(0xFF5CE0E8, 0.35f + 0.4f * pulse));
        }
        String frame = switch (state) {
            case DONE -> "journal/node_done";
            case AVAILABLE -> "journal/node_available";
            default -> "journal/node_locked";
        };
        Ui.centered(g, frame, cx, cy, size, 0xFFE8E8F0);
        int icon = 48;
        if (state == GuideNode.State.LOCKED) {
            // The shape is known, the content isn't.
            Ui.centered(g, "journal/icon/unknown", cx, cy, icon, 0xFFFFFFFF);
            Ui.centered(g, "journal/lock", cx + 24, cy + 24, 32, 0xFFFFFFFF);
        } else if (node.icon().isEmpty() && node.item() != null) {
            Ui.item(g, new ItemStack(node.item().get()), Math.round(cx - icon / 2f), Math.round(cy - icon / 2f), icon);
        } else {
            Ui.centered(g, "journal/icon/" + node.icon(), cx, cy, icon, state == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFFC8D4F0);
        }
    }

    private record Card(String progressId, Box box, GuideNode.State state) {
    }

    private List<Card> cards(Box box, String... prefixes) {
        List<Card> out = new ArrayList<>();
        Progress progress = ClientProgress.get();
        // Cards are 172 wide with a 10 gap, so each column takes 182; the last card needs no
        // trailing gap, hence the +10. A 400-wide box gives (400 - 24 + 10) / 182 = 2 columns, and
        // a very narrow box still gets one.
        int columns = Math.max(1, (box.w - 24 + 10) / 182);
        for (GuideNode node : Guide.NODES) {
            GuideNode.State state = node.state(progress);
            // Hidden nodes and nodes outside the prefixes are skipped before the index is taken,
            // so the grid has no holes.
            if (Arrays.stream(prefixes).noneMatch(node.id()::startsWith) || state == GuideNode.State.HIDDEN) {
                continue;
            }
            int index = out.size();
            int x = box.x + 14 + index % columns * 182;
            // Card positions already include the scroll offset, which scrollCards adds back to
            // find the unscrolled content bottom.
            int y = box.y + 14 + index / columns * 106 - Math.round(cardsScroll);
            out.add(new Card(node.id(), new Box(x, y, 172, 96), state));
        }
        return out;
    }

    private void scrollCards(GuiGraphicsExtractor g, Box box, List<Card> cards) {
        // This is the maximum scroll distance: the unscrolled bottom of the last card plus a 14
        // margin, minus the box bottom. An empty list gives box.y - box.bottom(), which clamps to
        // 0.
        float full = Math.max(0, (cards.isEmpty() ? box.y : cards.getLast().box.bottom() + 14 + cardsScroll) - box.bottom());
        // The target is clamped before easing, so overshoot from the wheel eases back into range.
        // Each frame closes 30% of the remaining distance.
        cardsTarget = Mth.clamp(cardsTarget, 0, full);
        cardsScroll = Mth.lerp(0.3f, cardsScroll, cardsTarget);
        if (full > 0) {
            // The thumb length is the visible share of the content, with a minimum of 24. For h =
            // 300 and full = 300, track = 276 and thumb = 276 * 300 / 600 = 138.
            int track = box.h - 24, thumb = Math.max(24, Math.round(track * box.h / (float) (box.h + full)));
            int thumbY = box.y + 12 + Math.round((track - thumb) * cardsScroll / full);
            Ui.layer(g);
            g.fill(box.right() - 9, box.y + 12, box.right() - 7, box.y + 12 + track, 0x66333C66);
            g.fill(box.right() - 10, thumbY, box.right() - 6, thumbY + thumb, Ui.alpha(0xFF5CE0E8, 0.8f));
        }
    }

    private void drawCardFrame(GuiGraphicsExtractor g, Ui.View view, Card card) {
        boolean hovered = card.box.contains(view.mouseX(), view.mouseY());
        boolean current = card.progressId.equals(selected);
        Ui.sprite(g, current ? "journal/tab_selected" : hovered ? "journal/tab_hover" : "journal/tab",
                card.box.x, card.box.y, card.box.w, card.box.h);
        MutableComponent label = card.state == GuideNode.State.DONE ? Texts.title(card.progressId) : Texts.unknown();
        int color = card.state == GuideNode.State.DONE ? (current ? 0xFFF0C868 : 0xFFE4EAFF) : 0xFF5A6390;
        Ui.textCentered(g, label, card.box.x + card.box.w / 2, card.box.bottom() - 18, color, 1);
    }


    private void drawBodyCards(GuiGraphicsExtractor g, Ui.View view, Box box) {
        List<Card> cards = cards(box, "body/", "vent/", "rift/");
        for (Card card : cards) {
            drawCardFrame(g, view, card);
            // Anything not done is drawn as a dark silhouette.
            int tint = card.state == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFF0C1024;
            Rift rift = card.progressId.startsWith("rift/")
                    ? SkyMap.rift(card.progressId.substring("rift/".length())) : null;
            if (rift != null) {
                Ui.centered(g, "observatory/rift/" + rift.id(), card.box.x + card.box.w / 2f, card.box.y + 38, 66, tint);
                continue;
            }
            Vent vent = card.progressId.startsWith("vent/")
                    ? SkyMap.vent(card.progressId.substring("vent/".length())) : null;
            if (vent != null) {
                Ui.centered(g, "observatory/vent/" + vent.id(), card.box.x + card.box.w / 2f, card.box.y + 38, 66, tint);
                continue;
            }
            // A rift or vent id with no map entry falls through to here. Its prefix is also five
            // characters long, so the lookup runs on the bare name, and a null body leaves only
            // the frame.
            SkyBody body = SkyMap.body(card.progressId.substring("body/".length()));
            if (body == null) {
                continue;
            }
            Ui.centered(g, bodySprite(body, 0), card.box.x + card.box.w / 2f, card.box.y + 38,
                    Math.round(56 * bodySpread(body)), tint);
        }
        if (cards.isEmpty()) {
            Ui.paragraph(g, Texts.guide("empty.bodies"), box.x + 24, box.y + 24, box.w - 48, 0xFF8C96C0, 2);
        }
        scrollCards(g, box, cards);
    }

    private void drawConstellationCards(GuiGraphicsExtractor g, Ui.View view, Box box) {
        List<Card> cards = cards(box, "constellation/");
        for (Card card : cards) {
            drawCardFrame(g, view, card);
            Constellation constellation = SkyMap.constellation(card.progressId.substring("constellation/".length()));
            if (constellation != null) {
                // Names stay off : the thumbnail is for picking, not reading.
                drawChart(g, constellation, new Box(card.box.x + 16, card.box.y + 8, card.box.w - 32, card.box.h - 34),
                        card.state == GuideNode.State.DONE, 1f, false);
            }
        }
        if (cards.isEmpty()) {
            Ui.paragraph(g, Texts.guide("empty.constellations"), box.x + 24, box.y + 24, box.w - 48, 0xFF8C96C0, 2);
        }
        scrollCards(g, box, cards);
    }

    /** A black hole is a spritesheet; everything else is a picture. */
    public static String bodySprite(SkyBody body, int frame) {
        // Only black holes use the frame number; every other body has a single picture.
        return body.kind() == SkyBody.Kind.BLACK_HOLE ? "observatory/black_hole_" + frame : "observatory/body/" + body.id();
    }

    /** Saturn reads wider than it is tall: the rings. */
    public static float bodySpread(SkyBody body) {
        return body.id().equals("saturn") ? 2 : 1;
    }

    private void drawChart(GuiGraphicsExtractor g, Constellation constellation, Box box, boolean lit, float sizeMul, boolean labels) {
        // Bounds of the star field. With no stars, both loops below draw nothing.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (SkyStar star : constellation.stars()) {
            minX = Math.min(minX, star.x());
            minY = Math.min(minY, star.y());
            maxX = Math.max(maxX, star.x());
            maxY = Math.max(maxY, star.y());
        }
        // The chart fits its larger span and keeps a 14% margin. Math.max(1, ...) guards a zero
        // span from one star or a straight row. For a 140x62 box and a 100x40 span, scale =
        // min(1.4, 1.55) * 0.86 ≈ 1.2.
        float scale = Math.min(box.w / Math.max(1, maxX - minX), box.h / Math.max(1, maxY - minY)) * 0.86f;
        // Centres the scaled chart inside the box on both axes.
        float ox = box.x + (box.w - (maxX - minX) * scale) / 2f;
        float oy = box.y + (box.h - (maxY - minY) * scale) / 2f;
        if (lit) {
            for (Constellation.Link link : constellation.links()) {
                // Link endpoints are indices into stars() and must be in range.
                SkyStar a = constellation.stars().get(link.from()), b = constellation.stars().get(link.to());
                Ui.line(g, ox + (a.x() - minX) * scale, oy + (a.y() - minY) * scale,
                        ox + (b.x() - minX) * scale, oy + (b.y() - minY) * scale, 2f * sizeMul, Ui.alpha(0xFF5CE0E8, 0.75f));
            }
        }
        for (SkyStar star : constellation.stars()) {
            float sx = ox + (star.x() - minX) * scale, sy = oy + (star.y() - minY) * scale;
            // Size grows 4 per star size step, scaled by sizeMul. At size 2 and sizeMul 1 this
            // gives 13, which picks the large sprite.
            int px = Math.round((5 + star.size() * 4) * sizeMul);
            // px | 1 turns even sizes odd (12 becomes 13). The sprite threshold tests the value
            // before that change.
            Ui.centered(g, px > 12 ? "observatory/star_large" : "observatory/star_medium", sx, sy, px | 1,
                    lit ? star.tint().color() : Ui.alpha(star.tint().color(), 0.7f));
            // Only stars of size 3 and up get names, and only on a lit chart with labels on.
            if (labels && lit && star.size() >= 3) {
                Ui.text(g, Texts.name(constellation, star), Math.round(sx) + 8, Math.round(sy) - 12, 0xFF8C96C0, 1);
            }
        }
    }

    // Node showcase, title, state and text; locked nodes list what they require.
    private void drawDetails(GuiGraphicsExtractor g, Ui.View view, Box box, float t) {
        // Both link boxes are cleared every frame, so a box from a previously drawn node is not
        // kept.
        questLink = spectraLink = null;
        GuideNode node = selected == null ? null : Guide.node(selected);
        if (node == null) {
            return;
        }
        Progress progress = ClientProgress.get();
        GuideNode.State state = node.state(progress);
        int x = box.x + 18, width = box.w - 36;
        // Every y below is offset by the scroll; the scroll math at the end adds it back.
        int top = box.y + 12 - Math.round(detailsScroll);
        int cx = box.x + box.w / 2;
        SkyBody body = node.id().startsWith("body/") ? SkyMap.body(node.id().substring("body/".length())) : null;
        Rift rift = node.id().startsWith("rift/") ? SkyMap.rift(node.id().substring("rift/".length())) : null;
        Vent vent = node.id().startsWith("vent/") ? SkyMap.vent(node.id().substring("vent/".length())) : null;
        Constellation constellation = node.id().startsWith("constellation/")
                ? SkyMap.constellation(node.id().substring("constellation/".length())) : null;
        // Sky objects get a taller showcase than plain nodes.
        int showcase = body != null || rift != null || vent != null || constellation != null ? 120 : 84;
        if (vent != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(vent.tint(), 0.3f));
            Ui.centered(g, "observatory/vent/" + vent.id(), cx, top + showcase / 2f, 128, 0xFFFFFFFF);
        } else if (rift != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(rift.tint(), 0.3f));
            Ui.centered(g, "observatory/rift/" + rift.id(), cx, top + showcase / 2f, 128, 0xFFFFFFFF);
            if (rift.id().equals("eye")) {
                // The pupil drifts around the eye over time.
                Ui.centered(g, "observatory/rift/eye_pupil", cx + Mth.sin(t * 0.7f) * 14,
                        top + showcase / 2f + Mth.cos(t * 0.5f) * 5, 38, 0xFFFFFFFF);
            }
        } else if (body != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(0xFFB088F0, 0.35f));
            // The black hole cycles through eight frames, advancing 8 per unit of t; t = 1.3 shows
            // frame 2.
            Ui.centered(g, bodySprite(body, (int) (t * 8) % 8), cx, top + showcase / 2f,
                    body.kind() == SkyBody.Kind.BLACK_HOLE ? 144 : Math.round(112 * bodySpread(body)), 0xFFFFFFFF);
        } else if (constellation != null && state != GuideNode.State.LOCKED) {
            drawChart(g, constellation, new Box(x, top, width, showcase), state == GuideNode.State.DONE, 1.6f, true);
        } else {
            drawNode(g, node, state, cx, top + showcase / 2f, t);
        }

        int y = top + showcase + 10;
        boolean known = state != GuideNode.State.LOCKED;
        int color = state == GuideNode.State.DONE ? 0xFFF0C868 : state == GuideNode.State.AVAILABLE ? 0xFF5CE0E8 : 0xFF666E94;
        Ui.textCentered(g, known ? Texts.title(node.id()) : Texts.unknown(), cx, y, color, 2);
        y += 22;
        Ui.textCentered(g, Texts.guide("state." + state.name().toLowerCase(Locale.ROOT)), cx, y, 0xFF8C96C0, 1);
        y += 16;
        g.fill(x, y, x + width, y + 1, 0xFF333C66);
        g.fill(cx - 20, y, cx + 20, y + 1, color);
        y += 12;

        if (node.id().equals("native_quests") || node.id().equals("natives")) {
            y = drawQuestLink(g, view, box, x, y, width);
        }
        if (known && SPECTRAL_NODES.contains(node.id())) {
            y = drawSpectraLink(g, view, box, y, width);
        }

        if (state == GuideNode.State.LOCKED) {
            Ui.text(g, Texts.guide("requires"), x, y, 0xFF8C96C0, 1);
            y += 16;
            for (String parent : node.parents()) {
                // The bullet shows whether the parent is done. The name shows whenever the parent
                // is no longer locked.
                boolean done = progress.has(parent);
                GuideNode parentNode = Guide.node(parent);
                MutableComponent name = parentNode != null && parentNode.state(progress) != GuideNode.State.LOCKED
                        ? Texts.title(parent) : Texts.unknown();
                g.fill(x + 2, y + 2, x + 8, y + 8, done ? 0xFFF0C868 : 0xFF666E94);
                Ui.text(g, name, x + 16, y, done ? 0xFFF0C868 : 0xFFE4EAFF, 1);
                y += 16;
            }
        } else {
            if ((body != null || rift != null || vent != null) && state == GuideNode.State.DONE) {
                // Facts come from whichever of body, rift or vent is set, checked in that order,
                // at one line per 12 pixels.
                for (String line : (body != null ? Texts.facts(body) : rift != null ? Texts.facts(rift) : Texts.facts(vent)).getString().split("\n")) {
                    Ui.text(g, Component.literal(line), x, y, 0xFF5CE0E8, 1);
                    y += 12;
                }
                // Spectral readings exist only for bodies.
                Component spectral = body == null ? null : SpectralMarks.line(body.id());
                if (spectral != null) {
                    Ui.text(g, net.minecraft.network.chat.Component.empty().append(SpectralMarks.title()).append(": ").append(spectral), x, y, SpectralMarks.color(body.id()), 1);
                    y += 12;
                    Component advice = SpectralMarks.advice(body.id());
                    if (advice != null) {
                        y += Ui.paragraph(g, advice, x, y, width, 0xFF8C96C0, 1);
                    }
                    y = SpectralMarks.drawComposition(g, body.id(), x, y + 4, width, true);
                }
                y += 8;
            }
            if (state == GuideNode.State.AVAILABLE) {
                y = section(g, Texts.guide("task"), Texts.task(node), x, y, width, 0xFF5CE0E8);
            } else {
                y = section(g, Texts.guide("story"), Texts.story(node.id()), x, y, width, 0xFFF0C868);
            }
            // The node's own item wins. Otherwise the last browsed ingredient keeps the recipe
            // panel open.
            if (node.item() != null) {
                y = drawRecipe(g, view, box, node.item().get(), x, y, width);
            } else if (!recipeTrail.isEmpty()) {
                y = drawRecipe(g, view, box, recipeTrail.getLast(), x, y, width);
            }
            // The blueprint and cross-links are shown only at the top level, not while browsing
            // ingredients.
            if (recipeTrail.isEmpty()) {
                Blueprint blueprint = Blueprints.forStage(node.id());
                if (blueprint != null) {
                    y = scheme.draw(g, view, new SchemeView.Rect(box.x, box.y, box.w, box.h), blueprint, x, y, width);
                    if (scheme.pointed() != null) pointedPart = new GuideRecipes.Part(scheme.pointed(), false);
                }
                y = drawSeeAlso(g, view, box, node.id(), x, y, width);
            }
        }

        // The same scroll limit and easing as the cards, measured against the text's unscrolled
        // end plus a 12 margin.
        float full = Math.max(0, y + 12 + detailsScroll - box.bottom());
        detailsTarget = Mth.clamp(detailsTarget, 0, full);
        detailsScroll = Mth.lerp(0.3f, detailsScroll, detailsTarget);
        if (full > 0) {
            int track = box.h - 24, thumb = Math.max(24, Math.round(track * box.h / (float) (box.h + full)));
            int thumbY = box.y + 12 + Math.round((track - thumb) * detailsScroll / full);
            g.fill(box.right() - 9, box.y + 12, box.right() - 7, box.y + 12 + track, 0x66333C66);
            g.fill(box.right() - 10, thumbY, box.right() - 6, thumbY + thumb, Ui.alpha(0xFF5CE0E8, 0.8f));
        }
    }

    /**
     * Returns the y just below the paragraph plus a 12 gap.
     */
    private static int section(GuiGraphicsExtractor g, Component title, Component text, int x, int y, int width, int color) {
        Ui.text(g, title, x, y, color, 1);
        y += 16;
        return y + Ui.paragraph(g, text, x, y, width, 0xFFE4EAFF, 1) + 12;
    }

    private final SchemeView scheme = new SchemeView();

    private int drawRecipe(GuiGraphicsExtractor g, Ui.View view, Box box, Item focus, int x, int y, int width) {
        // While an ingredient is being browsed, its recipe replaces the focus item's.
        Item stage = recipeTrail.isEmpty() ? focus : recipeTrail.getLast();
        GuideRecipes.Recipe recipe = recipes.of(stage);
        if (recipe == null) {
            return y;
        }
        g.fill(x, y, x + width, y + 1, 0xFF333C66);
        y += 10;
        // Hover only counts with the mouse inside the details box, so content scrolled out of view
        // cannot be pointed at.
        boolean inside = box.contains(view.mouseX(), view.mouseY());
        if (!recipeTrail.isEmpty()) {
            // Back button while browsing an ingredient's recipe.
            MutableComponent back = Component.literal("< ").append(Texts.guide("recipe.back"));
            int bw = Ui.width(back, 1) + 12;
            boolean backOn = inside && new Box(x + width - bw, y - 3, bw, 16).contains(view.mouseX(), view.mouseY());
            Ui.sprite(g, backOn ? "journal/tab_hover" : "journal/tab", x + width - bw, y - 3, bw, 16);
            Ui.text(g, back, x + width - bw + 6, y + 1, backOn ? 0xFFE4EAFF : 0xFF8C96C0, 1);
            pointedBack = backOn;
        }
        // The title wraps 70 short of the full width to leave room for the back button. Its height
        // is measured with that same width.
        Ui.paragraph(g, Texts.guide("recipe", new ItemStack(stage).getHoverName()), x, y, width - 70, 0xFFF0C868, 1);
        y += Ui.paragraphHeight(Texts.guide("recipe", new ItemStack(stage).getHoverName()), width - 70, 1) + 2;
        Ui.text(g, Texts.guide("recipe." + recipe.kind().name().toLowerCase(Locale.ROOT)), x, y, 0xFF8C96C0, 1);
        y += 18;
        // Items gated behind research name the project that unlocks them.
        var gate = ResearchCatalog.gate(BuiltInRegistries.ITEM.getKey(stage));
        if (gate != null) {
            var why = Component.translatable("research.unbound.msg.locked",
                    Component.translatable(gate.text("name")));
            // The gate colour is used as RGB; full alpha is ORed in.
            Ui.paragraph(g, why, x, y, width, 0xFF000000 | gate.colour(), 1);
            y += Ui.paragraphHeight(why, width, 1) + 6;
        }
        // 3x3 grid; hovering a filled slot marks it as pointed.
        int ox = x + (width - 188) / 2;
        for (int slot = 0; slot < 9; slot++) {
            GuideRecipes.Part part = recipe.grid().get(slot);
            // 36-pixel slots with a 2-pixel gap, so each row and column is 38 apart.
            int sx = ox + slot % 3 * 38, sy = y + slot / 3 * 38;
            boolean on = inside && !part.isEmpty() && new Box(sx, sy, 36, 36).contains(view.mouseX(), view.mouseY());
            Ui.sprite(g, on ? "journal/slot_hover" : "journal/slot", sx, sy, 36, 36);
            if (!part.isEmpty()) {
                Ui.item(g, new ItemStack(part.item()), sx + 2, sy + 2, 32);
            }
            if (on) pointedPart = part;
        }
        // Vertical centre of the middle row: y + 38 + 18.
        int arrowY = y + 36 + 2 + 18;
        int rx = ox + 3 * 36 + 4 + 8;
        Ui.sprite(g, "journal/arrow", rx, arrowY - 8, 24, 16);
        Ui.sprite(g, "journal/slot", rx + 32, arrowY - 18, 36, 36);
        Ui.item(g, new ItemStack(recipe.result()), rx + 32 + 2, arrowY - 18 + 2, 32);
        if (recipe.count() > 1) {
            Ui.textRight(g, Component.literal("x" + recipe.count()), rx + 32 + 36 - 2, arrowY + 18 + 3, 0xFFE4EAFF, 1);
        }
        // Height used is three rows plus an 8 gap, the same whether or not a back button was
        // drawn.
        return y + 3 * 38 + 8;
    }

}
