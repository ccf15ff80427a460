package me.welbevik.unbound.machine.crushing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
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
     * J34 crushing and J40 forge: main's data/unbound/recipe files, each read with the codec of the serializer its
     * "type" names, give the crusher its lens crystal to optical glass and the zero-g forge its osmiridium plate.
     */
    @Test
    void j34_theRecipeFilesFeedTheCrusherAndTheForge() throws Exception {
        FabricStart.start();
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        try (var files = Files.list(Path.of(getClass().getClassLoader().getResource("data/unbound/recipe").toURI()))) {
            for (Path file : files.toList()) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                Recipe<?> recipe = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(json.get("type").getAsString()))
                        .codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
                String name = file.getFileName().toString().replace(".json", "");
                recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, ModCommon.id(name)), recipe));
            }
        }
        Crushing.load(recipes, "test");

        ItemStack crystal = new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id("lens_crystal")));
        assertEquals(ModCommon.id("optical_glass"), BuiltInRegistries.ITEM.getKey(Crushing.find(crystal).result().getItem()));
        assertNull(Crushing.find(new ItemStack(ModOrbital.SEED.get())), "a seed does not crush");
        assertEquals(ModOrbital.GOODS.get("osmiridium_plate").get(), Forging.all().getFirst().recipe().output().getItem());
    }
}
