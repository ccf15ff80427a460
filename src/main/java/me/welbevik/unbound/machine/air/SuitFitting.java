package me.welbevik.unbound.machine.air;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.menu.PanelMenu;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A device's inventory as one player sees it: while the device holds no suit with a tank and the
 * player wears one, the module slots and the readouts show the worn suit instead.
 */
public final class SuitFitting implements PanelHost {
	/** A device that fills suits and shows their module bay. */
	public interface Filler extends PanelHost {
		/** The slot holding the mounted suit. */
		int SUIT = 0;

		/** First of the four module slots, as {@link SuitModule}s; negative if there are none. */
		int modules();

		/** One of the panel's readouts, for the given suit and whether it is worn. */
		int value(int tracked, ItemStack suit, boolean worn);
	}

	private final Filler device;
	private final ServerPlayer player;

	public SuitFitting(Filler device, ServerPlayer player) {
		this.device = device;
		this.player = player;
	}

	/** The tanked suits worn by players in {@code level} who have {@code device}'s panel open. */
	public static List<ItemStack> wornBy(ServerLevel level, Filler device) {
		// The device is matched by identity, and only players whose open panel wraps this very
		// device count.
		List<ItemStack> worn = new ArrayList<>();
		for (ServerPlayer player : level.players()) {
			if (player.containerMenu instanceof PanelMenu menu
				&& menu.host() instanceof SuitFitting fitting && fitting.device == device
				&& Suit.hasTank(Suit.torso(player))) worn.add(Suit.torso(player));
		}

		return worn;
	}

	private boolean worn() {
		// A tanked suit in the device's slot always wins. The worn suit is shown only when that
		// slot has none.
		return !Suit.hasTank(device.getItem(Filler.SUIT)) && Suit.hasTank(Suit.torso(player));
	}

	private boolean module(int index) {
		int modules = device.modules();
		// The bay is the four slots from modules(). For example, with modules() = 1 it is slots 1
		// to 4, and a negative start means there is no bay.
		return modules >= 0 && index >= modules && index < modules + 4;
	}

	private boolean wornModule(int index) {
		return module(index) && worn();
	}

	@Override
	public int getContainerSize() {
		return device.getContainerSize();
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public ItemStack getItem(int slot) {
		// Subtracting the bay start gives the suit's module index, 0 to 3.
		return wornModule(slot) ? Suit.modules(Suit.torso(player)).get(slot - device.modules()) : device.getItem(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (!wornModule(slot)) return device.removeItem(slot, amount);

		ItemStack suit = Suit.torso(player);
		NonNullList<ItemStack> modules = Suit.modules(suit);
		// split shrinks the stack in the list and returns the part taken. The list is then written
		// back into the worn suit.
		ItemStack taken = modules.get(slot - device.modules()).split(amount);
		Suit.setModules(suit, modules);
		return taken;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (!wornModule(slot)) return device.removeItemNoUpdate(slot);

		ItemStack suit = Suit.torso(player);
		NonNullList<ItemStack> modules = Suit.modules(suit);
		// List.set returns the stack that was there, which is what gets handed back.
		ItemStack taken = modules.set(slot - device.modules(), ItemStack.EMPTY);
		Suit.setModules(suit, modules);
		return taken;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (!wornModule(slot)) {
			device.setItem(slot, stack);
			return;
		}

		ItemStack suit = Suit.torso(player);
		NonNullList<ItemStack> modules = Suit.modules(suit);
		modules.set(slot - device.modules(), stack);
		Suit.setModules(suit, modules);
	}

	@Override
	public int getMaxStackSize() {
		return device.getMaxStackSize();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// A worn suit's bay takes any module.
		return wornModule(slot) ? SuitModule.of(stack) != null : device.canPlaceItem(slot, stack);
	}

	@Override
	public void setChanged() {
		// Edits to a worn suit's bay still mark only the device as changed.
		device.setChanged();
	}

	@Override
	public boolean stillValid(Player who) {
		return device.stillValid(who);
	}

	@Override
	public void startOpen(ContainerUser who) {
		device.startOpen(who);
	}

	@Override
	public void stopOpen(ContainerUser who) {
		device.stopOpen(who);
	}

	@Override
	public void clearContent() {
		device.clearContent();
	}

	@Override
	public Panel panel() {
		return device.panel();
	}

	@Override
	public int value(int tracked) {
		boolean worn = worn();
		// The device builds every readout from whichever suit worn() picks, so both views share
		// one layout.
		return device.value(tracked, worn ? Suit.torso(player) : device.getItem(Filler.SUIT), worn);
	}

	@Override
	public void pressed(ServerPlayer who, int button) {
		device.pressed(who, button);
	}

	@Override
	public Component title() {
		return device.title();
	}
}
