package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;

/**
 * Weapons, armor pieces, artifacts and their parts, all read from {@link GearCatalog}. Names,
 * models, textures and recipes are ordinary files.
 */
public final class ModGear {
   // The gear tab's sections
   static final int WEAPONS = 0;
   static final int ARMOR = 1;
   static final int ARTIFACTS = 2;

   private static final Map<String, Supplier<Item>> ITEMS = new LinkedHashMap<>();

   private ModGear() {}

   static void registerItems() {
      // The parts: plain items with a lore line
      for (var part : GearCatalog.NODES) {
         Supplier<Item> item = ModItems.ITEMS.register(part.id(),
               key -> new LoreItem(new Item.Properties().setId(key), "item.unbound." + part.id() + ".lore"));
         ModTab.PARTS.add(WEAPONS, item);
         ITEMS.put(part.id(), item);
      }

      for (var weapon : GearCatalog.WEAPONS) {
         Supplier<Item> item = ModItems.ITEMS.registerLate(weapon.id(),
               key -> new GearWeaponItem(weapon, weaponProperties(weapon).setId(key)));
         ModTab.GEAR.add(WEAPONS, item);
         ITEMS.put(weapon.id(), item);
      }

      // HEAD, CHEST, LEGS, FEET: the order the pieces appear in the tab
      for (var set : GearCatalog.ARMOR) for (var slot : new EquipmentSlot[]{ EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
         var piece = set.pieces().get(slot);

         if (piece != null) {
            Supplier<Item> item = ModItems.ITEMS.registerLate(piece.id(),
                  key -> new GearArmorItem(set, piece, armorProperties(set, piece).setId(key)));
            ModTab.GEAR.add(ARMOR, item);
            ITEMS.put(piece.id(), item);
         }
      }

      for (var artifact : GearCatalog.ARTIFACTS) {
         Supplier<Item> item = ModItems.ITEMS.register(artifact.id(),
               key -> new ArtifactItem(artifact, new Item.Properties().setId(key)
                     .stacksTo(1)
                     .rarity(rarity(artifact.rarity()))));
         ModTab.GEAR.add(ARTIFACTS, item);
         ITEMS.put(artifact.id(), item);
      }
   }

   /// The tab icon: the first weapon, or an iron sword while the catalog has none.
   static ItemLike icon() {
      return GearCatalog.WEAPONS.isEmpty() ? Items.IRON_SWORD : ITEMS.get(GearCatalog.WEAPONS.getFirst().id()).get();
   }

   private static Item.Properties weaponProperties(GearCatalog.Weapon weapon) {
      // The player's base damage of 1 and speed of 4 come off the catalog's totals
      var damage = weapon.damage();
      var speed = weapon.speed();
      var mods = ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage - 1.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed - 4.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);

      for (int index = 0; index < weapon.bonuses().size(); index++) {
         var bonus = weapon.bonuses().get(index);
         var attribute = Gear.attribute(bonus.attribute());

         // An unknown attribute leaves the bonus off
         if (attribute == null) continue;

         mods.add(attribute, new AttributeModifier(ModCommon.id("gear/weapon/" + weapon.id() + "/" + index),
               bonus.amount(), Gear.operation(bonus.operation())), EquipmentSlotGroup.MAINHAND);
      }

      var properties = new Item.Properties()
            .durability(weapon.durability())
            .enchantable(weapon.enchantability())
            .rarity(rarity(weapon.rarity()))
            .attributes(mods.build())
            .component(DataComponents.WEAPON, new Weapon(1, weapon.disableBlocking()))
            .component(DataComponents.TOOL, new Tool(List.of(), 1.0F, 1, false));

      return mended(properties, weapon.repair());
   }

   /// The set gives durability, enchantability, rarity, equip sound and asset; the piece gives
   /// its defense numbers as attributes.
   private static Item.Properties armorProperties(GearCatalog.ArmorSet set, GearCatalog.Piece piece) {
      var type = switch (piece.slot()) {
         case HEAD -> ArmorType.HELMET;
         case CHEST -> ArmorType.CHESTPLATE;
         case LEGS -> ArmorType.LEGGINGS;
         default -> ArmorType.BOOTS;
      };

      var slot = EquipmentSlotGroup.bySlot(piece.slot());
      var id = Identifier.withDefaultNamespace("armor." + type.getName()); // Vanilla's per-slot armor modifier id
      var mods = ItemAttributeModifiers.builder()
            .add(Attributes.ARMOR, new AttributeModifier(id, piece.defense(), AttributeModifier.Operation.ADD_VALUE), slot)
            .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, piece.toughness(), AttributeModifier.Operation.ADD_VALUE), slot);

      // No knockback resistance adds no modifier
      if (piece.knockback() > 0F)
         mods.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, piece.knockback(), AttributeModifier.Operation.ADD_VALUE), slot);

      for (int index = 0; index < piece.bonuses().size(); index++) {
         var bonus = piece.bonuses().get(index);
         var attribute = Gear.attribute(bonus.attribute());

         // An unknown attribute leaves the bonus off
         if (attribute == null) continue;

         mods.add(attribute, new AttributeModifier(ModCommon.id("gear/piece/" + piece.id() + "/" + index),
               bonus.amount(), Gear.operation(bonus.operation())), slot);
      }

      var equip = BuiltInRegistries.SOUND_EVENT.get(Identifier.parse(set.sound()))
            .<Holder<SoundEvent>>map(sound -> sound)
            .orElse(SoundEvents.ARMOR_EQUIP_IRON); // An unknown sound falls back to the iron one

      // The equipment asset carries the set's id
      var equipment = Equippable.builder(piece.slot())
            .setEquipSound(equip)
            .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, ModCommon.id(set.id())))
            .build();

      var properties = new Item.Properties()
            .durability(type.getDurability(set.durability()))
            .enchantable(set.enchantability())
            .rarity(rarity(set.rarity()))
            .attributes(mods.build())
            .component(DataComponents.EQUIPPABLE, equipment);

      return mended(properties, set.repair());
   }

   private static Item item(String id) {
      return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
   }

   /// Makes the item repairable with the given material; an unregistered material gets no repair
   /// and an error in the log.
   private static Item.Properties mended(Item.Properties properties, String repair) {
      var item = item(repair);

      if (item == Items.AIR) // The item registry answers AIR for an unknown id
      {
         ModCommon.LOGGER.error("Gear repair material {} is not registered: the item gets no repair", repair);
         return properties;
      } else return properties.repairable(item);
   }

   /// The catalog's rarity name; anything unknown is common.
   private static Rarity rarity(String rarity) {
      return switch (rarity) {
         case "uncommon" -> Rarity.UNCOMMON;
         case "rare" -> Rarity.RARE;
         case "epic" -> Rarity.EPIC;
         default -> Rarity.COMMON;
      };
   }
}
