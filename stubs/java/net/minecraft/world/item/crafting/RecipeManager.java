// Stand-in for Minecraft's RecipeManager: the recipes of the last reload, and the JSON reader for one recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private Map<ResourceLocation, Recipe<?>> recipes = Map.of();

    /** Called by the server after each reload. */
    public void replaceRecipes(Map<ResourceLocation, Recipe<?>> loaded) {
        recipes = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return recipes.values();
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    /** fromJson: the type must name a registered serializer; the output comes from "result". */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        ResourceLocation type = json.has("type") ? ResourceLocation.m_135820_(json.get("type").getAsString()) : null;
        if (type == null || !BuiltInRegistries.f_256769_.m_7804_(type)) {
            throw new JsonSyntaxException("Invalid or unsupported recipe type '" + json.get("type") + "'");
        }
        RecipeSerializer<?> serializer = BuiltInRegistries.f_256769_.m_7745_(type);
        // Only "type" and "result" are read, whatever the serializer: ingredients and patterns go
        // unchecked, so an empty shapeless list loads here though Minecraft rejects it, and a
        // missing "result" gives the empty stack where its shaped and shapeless serializers throw.
        ItemStack result = ItemStack.f_41583_;
        JsonElement element = json.get("result");
        if (element != null && element.isJsonPrimitive()) {
            result = stack(element.getAsString(), json.has("count") ? json.get("count").getAsInt() : 1);
        } else if (element != null) {
            JsonObject object = element.getAsJsonObject();
            result = stack(object.get("item").getAsString(), object.has("count") ? object.get("count").getAsInt() : 1);
            JsonElement nbt = object.get("nbt");
            if (nbt != null) {
                try {
                    result.m_41751_(TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString()));
                } catch (Exception exception) {
                    throw new JsonSyntaxException("Invalid nbt tag: " + exception.getMessage());
                }
            }
        }
        ItemStack output = result;
        return new Recipe<Object>() {
            public ResourceLocation m_6423_() {
                return id;
            }

            public RecipeSerializer<?> m_7707_() {
                return serializer;
            }

            public ItemStack m_8043_(RegistryAccess registryAccess) {
                return output;
            }
        };
    }

    private static ItemStack stack(String itemId, int count) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) throw new JsonSyntaxException("Unknown item '" + itemId + "'");
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count);
    }
}
