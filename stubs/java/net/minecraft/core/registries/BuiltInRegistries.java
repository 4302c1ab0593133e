// Stand-in for Minecraft's BuiltInRegistries: the item registry (from the stand-in's items.txt) and the
// vanilla recipe serializers.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class BuiltInRegistries {
    /** ITEM, defaulted to minecraft:air */
    public static final Registry<Item> f_257033_ = items();
    /** RECIPE_SERIALIZER */
    public static final Registry<RecipeSerializer<?>> f_256769_ = serializers();

    private BuiltInRegistries() {
    }

    /**
     * Minecraft registers its items in code; this stub reads one id per nonblank line of the
     * items.txt resource and gives each a new Item.
     */
    private static Registry<Item> items() {
        Registry<Item> registry = new Registry<>(ResourceLocation.parse("air"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BuiltInRegistries.class.getResourceAsStream("/items.txt"), StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty())
                    .forEach(line -> registry.register(ResourceLocation.parse(line), new Item()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return registry;
    }

    private static Registry<RecipeSerializer<?>> serializers() {
        Registry<RecipeSerializer<?>> registry = new Registry<>(null);
        for (String id : new String[] {"crafting_shaped", "crafting_shapeless", "crafting_special_armordye",
                "crafting_special_bookcloning", "crafting_special_mapcloning", "crafting_special_mapextending",
                "crafting_special_firework_rocket", "crafting_special_firework_star",
                "crafting_special_firework_star_fade", "crafting_special_tippedarrow",
                "crafting_special_bannerduplicate", "crafting_special_shielddecoration",
                "crafting_special_shulkerboxcoloring", "crafting_special_suspiciousstew",
                "crafting_special_repairitem", "crafting_decorated_pot", "smelting", "blasting", "smoking",
                "campfire_cooking", "stonecutting", "smithing_transform", "smithing_trim"}) {
            registry.register(ResourceLocation.parse(id), new RecipeSerializer<>());
        }
        return registry;
    }
}
