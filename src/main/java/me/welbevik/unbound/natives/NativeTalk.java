/*
 * Runs native dialogs on the server. open marks the creature as talking to the player, sends the
 * greeting node and records the meeting. answer takes the client's pick, checks it against the
 * talker, reach and the node and options last shown, then runs the option's actions in order. show
 * runs a node's own gift and learn actions, filters its options by condition, stores what was
 * shown on the creature and sends the node to the client. Gifts are handed out once per progress
 * key, and the stack last given travels with the next node sent.
 */
package me.welbevik.unbound.natives;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.network.NativeAnswerPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.mystery.Mystery;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Drives a talk from the player's answer. */
public final class NativeTalk {
  /** Progress key for having met the species. */
  public static final String MET = "met";
  /**
   * Prefixes for progress keys that record a learned fact and a received gift, both scoped through
   * key.
   */
  public static final String LEARNED = "learned/";
  public static final String GIFT = "gift/";

  /**
   * Talk reach in blocks, compared squared.
   */
  private static final double REACH = 8.0;

  private NativeTalk() {
  }

  /** A progress key scoped to the species. */
  public static String key(NativeSpecies species, String local) {
    // Species "x" with local "met" gives "native/x/met".
    return "native/" + species.id() + "/" + local;
  }

  /** Opens the greeting and marks the meeting. */
  public static void open(ServerPlayer player, NativeCreature creature) {
    // Clears any trade partner so talking and trading never overlap.
    creature.setTradingPlayer(null);
    creature.setTalking(player);
    creature.greet(player);
    show(player, creature, "greeting", net.minecraft.world.item.ItemStack.EMPTY);
    ProgressManager.grant(player, key(creature.species(), MET));
  }

  /** Whether the player is still alive, present and in reach. */
  static boolean stillTalking(ServerPlayer player, NativeCreature creature) {
    // The level check compares level objects, so a player in another dimension ends the talk.
    return player.isAlive() && !player.isRemoved()
        && player.level() == creature.level()
        && player.distanceToSqr(creature) < REACH * REACH;
  }

  /** Ends the talk, optionally telling the player. */
  public static void close(NativeCreature creature, boolean tellPlayer) {
    ServerPlayer player = creature.talkingPlayer();
    if (player == null)
      return;
    creature.setTalking(null);
    // Clears the talk state first, and sends the closing packet only to a player still in the
    // world.
    if (tellPlayer && !player.isRemoved()) {
      Services.NETWORK.sendToPlayer(player,
          NativeDialogPayload.closing(creature.getId()));
    }
  }

  /** Applies the player's pick against the dialog we last showed. */
  public static void answer(ServerPlayer player, NativeAnswerPayload payload) {
    // Ids that don't resolve to a native in the player's level are ignored.
    if (!(player.level().getEntity(payload.entity()) instanceof NativeCreature creature))
      return;
    // Only the player the creature is talking to may answer.
    if (creature.talkingPlayer() != player)
      return;
    // Option -1 means the client closed the dialog itself, so no closing packet is sent back.
    if (payload.option() == -1) {
      close(creature, false);
      return;
    }
    if (!stillTalking(player, creature)) {
      close(creature, true);
      return;
    }
    // Quest answers skip the node and shown-option checks below.
    if (QuestTalk.handles(payload)) {
      QuestTalk.answer(player, creature, payload);
      return;
    }
    // ignore answers to a node or option that is not currently shown
    if (!creature.dialogNode().equals(payload.node()))
      return;
    if (!creature.shownOptions().contains(payload.option()))
      return;
    Dialog.Node node = creature.species().dialog().node(payload.node());
    // An option index past the node's list ends the talk.
    if (node == null || payload.option() >= node.options().size()) {
      close(creature, true);
      return;
    }
    Dialog.Option option = node.options().get(payload.option());
    DialogCondition.Context context = new DialogCondition.Context(player, creature);
    // the condition may no longer hold since the options were shown
    if (option.when() != null && !option.when().test(context)) {
      show(player, creature, node.id(), net.minecraft.world.item.ItemStack.EMPTY);
      return;
    }

    ItemStack gift = ItemStack.EMPTY;
    // Actions run in order. Gift and Learn continue the loop, while Goto, Trade and End finish the
    // answer. A later gift replaces the shown stack only if it was actually given.
    for (DialogAction action : option.actions()) {
      switch (action) {
        case DialogAction.Gift g -> gift = give(player, creature, g, gift);
        case DialogAction.Learn l -> {
          ProgressManager.grant(player, key(creature.species(), LEARNED + l.key()));
          Mystery.told(player, creature.species().id(), l.key());
        }
        case DialogAction.Goto go -> {
          show(player, creature, go.node(), gift);
          return;
        }
        case DialogAction.Trade t -> {
          // Trading needs offers. The talk closes silently first, because the trade screen takes
          // over.
          if (!creature.getOffers().isEmpty()) {
            close(creature, false);
            creature.startTrading(player);
            return;
          }
          // no offers: stay on this node
          show(player, creature, node.id(), gift);
          return;
        }
        case DialogAction.End e -> {
          close(creature, true);
          return;
        }
      }
    }
    // With no Goto, Trade or End action, the same node is sent again, carrying any gift.
    show(player, creature, node.id(), gift);
  }

  /** Runs a node's actions and sends it with its visible options. */
  static void show(ServerPlayer player, NativeCreature creature, String nodeId, ItemStack gift) {
    Dialog.Node node = creature.species().dialog().node(nodeId);
    if (node == null) {
      close(creature, true);
      return;
    }

    DialogCondition.Context context = new DialogCondition.Context(player, creature);
    // The line is chosen before the node's actions run, so its conditions see the state from
    // before them.
    Dialog.Line line = node.line(context);

    // Only Gift and Learn run from a node's own actions. Other action kinds there are ignored.
    for (DialogAction action : node.then()) {
      if (action instanceof DialogAction.Gift g)
        gift = give(player, creature, g, gift);
      else if (action instanceof DialogAction.Learn l) {
        ProgressManager.grant(player, key(creature.species(), LEARNED + l.key()));
        Mystery.told(player, creature.species().id(), l.key());
      }
    }

    List<NativeDialogPayload.Option> options = new ArrayList<>();
    List<Integer> shown = new ArrayList<>();
    for (int i = 0; i < node.options().size(); i++) {
      Dialog.Option option = node.options().get(i);
      // The original index i is kept, so answers refer to positions in node.options even when
      // earlier options are hidden.
      if (option.when() == null || option.when().test(context)) {
        options.add(new NativeDialogPayload.Option(i, option.text()));
        shown.add(i);
      }
    }
    // remembered so the answer can be checked against what was shown
    creature.showing(node.id(), shown);
    Services.NETWORK.sendToPlayer(player,
        new NativeDialogPayload(creature.getId(), creature.species().id(), node.id(),
            line.text(), options, gift, false,
            QuestTalk.entry(player, creature, node.id()), Optional.empty()));
  }

  /** Hands a gift to the player once per species and gift key. */
  private static ItemStack give(ServerPlayer player, NativeCreature creature,
      DialogAction.Gift gift, ItemStack pending) {
    String key = key(creature.species(), GIFT + gift.key());
    Item item = BuiltInRegistries.ITEM.getOptional(gift.item()).orElse(null);
    // An unknown item or an already-granted key returns the stack given earlier, so nothing is
    // given twice.
    if (item == null || ProgressManager.of(player).has(key))
      return pending;
    ProgressManager.grant(player, key);
    ItemStack stack = new ItemStack(item, gift.count());
    // Copied before the original goes into the inventory, so the stack shown to the player keeps
    // its full count.
    ItemStack shown = stack.copy();
    player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.4f);
    return shown;
  }
}
