// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: keeps a name, inventory, abilities, food and cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class Player extends Avatar {
    private final String name;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int containerCounter;

    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.LUCK);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /// A player eats when hungry, or anything always edible; an invulnerable one eats anything.
    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(amount);
        }
    }

    /// A player whose abilities are invulnerable (creative) is spared all but what bypasses invulnerability.
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        // This is always false here, while Minecraft's players answer from their game mode.
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    public boolean canHarmPlayer(Player other) {
        // This is always true here, while Minecraft refuses when the player's team forbids
        // friendly fire against the other.
        return true;
    }

    public void giveExperiencePoints(int points) {
        this.totalExperience = Math.max(0, totalExperience + points);
        // Every level costs 10 points here, so 25 points give two levels with progress 0.5; in
        // Minecraft the cost grows with the level, and negative points take levels away.
        this.experienceProgress += points / 10.0F;
        while (experienceProgress >= 1.0F) {
            experienceProgress -= 1.0F;
            experienceLevel++;
        }
    }

    public void awardStat(Identifier stat) {
    }

    public boolean isWithinEntityInteractionRange(Entity entity, double extra) {
        // This measures to the entity's position with a fixed reach of 3 blocks, while Minecraft
        // measures to its bounding box and takes the reach from an attribute.
        return entity.distanceToSqr(getEyePosition()) <= (3.0 + extra) * (3.0 + extra);
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        return entity.interact(this, hand, location);
    }

    // Items leaving the player.

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return dropItem(stack, false, includeThrower);
    }

    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        return dropItem(stack, throwRandomly, false);
    }

    private @Nullable ItemEntity dropItem(ItemStack stack, boolean throwRandomly, boolean includeThrower) {
        ItemEntity entity = createItemStackToDrop(stack, throwRandomly, includeThrower);
        if (entity != null) {
            level().addFreshEntity(entity);
        }
        return entity;
    }

    /// The item entity a drop would make, at the player's eyes and not yet in the level.
    public @Nullable ItemEntity createItemStackToDrop(ItemStack stack, boolean throwRandomly, boolean includeThrower) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (includeThrower) {
            entity.setThrower(this);
        }
        // throwRandomly is ignored here, so the item always moves along the look direction, while
        // Minecraft scatters the item randomly.
        entity.setDeltaMovement(getLookAngle().scale(0.3));
        return entity;
    }

    public void take(Entity entity, int amount) {
    }

    // Menus.

    /// Opens the provider's menu; the container id, or empty when no menu was made.
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
        }
        this.containerMenu = inventoryMenu;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.getSelectedItem();
        }
        return super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (!isSpectator()) {
            for (Entity touched : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!touched.isRemoved()) touched.playerTouch(this);
            }
        }
        updatePlayerPose();
    }

    /// The pose follows the shift key: crouching while it is down, unless flying.
    protected void updatePlayerPose() {
        // Only standing or crouching are set here, while Minecraft also picks swimming, gliding,
        // sleeping and other poses.
        setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }

    /// A sneaking rider gets off.
    @Override
    public void rideTick() {
        if (!level().isClientSide() && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    protected boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    /// What the server does when the client asks to glide: starts gliding if the player can.
    public boolean tryToStartFallFlying() {
        if (!isFallFlying() && canGlide() && !isInWater()) {
            startFallFlying();
            return true;
        }
        return false;
    }

    /// A player's own: the damage comes off the health and tires the player, by the damage type's exhaustion.
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // The full amount comes off health here, while Minecraft first lets armour, enchantments
        // and absorption reduce it.
        setHealth(getHealth() - amount);
        causeFoodExhaustion(source.type().exhaustion());
    }

    /// A dying player drops the inventory, unless the level keeps it.
    @Override
    protected void dropEquipment(ServerLevel level) {
        super.dropEquipment(level);
        // Items with Curse of Vanishing drop like any others here, while Minecraft destroys them
        // first.
        if (!level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) dropItem(stack, true, false);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only experience is saved here, while Minecraft's player also stores its inventory,
        // abilities and food.
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.experienceLevel = input.getIntOr("XpLevel", 0);
        this.totalExperience = input.getIntOr("XpTotal", 0);
        this.experienceProgress = input.getFloatOr("XpP", 0.0F);
    }

    /// A hit this player blocked with a shield: an attacker that can disable shields ends the block.
    protected void blockUsingShield(LivingEntity attacker) {
        if (attacker.canDisableShield()) stopUsingItem();
    }

    /// Why a player cannot sleep; a null message says nothing.
    public record BedSleepingProblem(@Nullable Component message) {
    }
}
