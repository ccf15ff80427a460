package me.welbevik.unbound.machine.crushing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.space.station.own.Forging;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

class CrushingTest {

    /**
     * J34 crushing and J40 forge: the mod's data pack's recipe files (data/unbound/recipe), each read with the codec of the serializer its
     * "type" names, give the crusher its lens crystal to optical glass and the zero-g forge its osmiridium plate.
     */
    @Test
    void j34_theRecipeFilesFeedTheCrusherAndTheForge() throws Exception {
        FabricStart.start();
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (var file : ModData.own().listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            JsonObject json;
            try (var in = file.getValue().openAsReader()) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            Recipe<?> recipe = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(json.get("type").getAsString()))
                    .codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            Identifier id = file.getKey();
            recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE,
                    id.withPath(id.getPath().substring("recipe/".length()).replace(".json", ""))), recipe));
        }
        Crushing.load(recipes, "test");

        ItemStack crystal = new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("lens_crystal")));
        assertEquals(ModCommon.id("optical_glass"), BuiltInRegistries.ITEM.getKey(Crushing.find(crystal).result().getItem()));
        assertNull(Crushing.find(new ItemStack(ModOrbital.SEED.get())), "a seed does not crush");
        assertEquals(ModOrbital.GOODS.get("osmiridium_plate").get(), Forging.all().getFirst().recipe().output().getItem());
    }
}
