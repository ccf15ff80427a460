/*
 * Checks the JEI plugin that fabric.mod.json names under "jei_mod_plugin". After the mod is
 * started, the plugin is built by reflection and registers its categories. The test takes the
 * recipe type of the category whose uid is the mod's "altar" id and uses it as the key into a
 * separate recipe registration. It then expects one altar recipe and an item-info entry for
 * raw_tetrataenite.
 */
package me.welbevik.unbound.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.fabric.FabricStart;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

class JeiCompatTest {

    /** J50 JEI: the "jei_mod_plugin" entry of fabric.mod.json shows viewer.json's altars on their page and its item sources as info. */
    @Test
    void j50_jeiShowsTheAltarsAndTheSources() throws Exception {
        // Starts the mod as CommandHost's constructor does, before the plugin reads anything the
        // mod sets up.
        FabricStart.start();
        String entry;
        try (var in = getClass().getClassLoader().getResourceAsStream("fabric.mod.json")) {
            entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("jei_mod_plugin").get(0).getAsString();
        }
        IModPlugin plugin = (IModPlugin) Class.forName(entry).getConstructor().newInstance();
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration(new IJeiHelpers());
        plugin.registerCategories(categories);
        // orElseThrow fails the test if no category has the altar uid.
        IRecipeType<?> altars = categories.getCategories().stream().map(IRecipeCategory::getRecipeType)
                .filter(type -> type.getUid().equals(ModCommon.id("altar"))).findFirst().orElseThrow();

        IRecipeRegistration recipes = new IRecipeRegistration();
        plugin.registerRecipes(recipes);
        assertEquals(1, recipes.getRecipes(altars).size());
        // Entries are matched by the registry key of the stack's item, so any stack of that item
        // counts.
        assertTrue(recipes.getItemStackInfo().stream().anyMatch(info ->
                BuiltInRegistries.ITEM.getKey(info.stack().getItem()).equals(ModCommon.id("raw_tetrataenite"))));
    }
}
