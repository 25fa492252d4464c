/*
 * Classifies held item stacks by string type keys, and lists the keys and item ids a selector can
 * offer. A key is either one of a fixed set of categories or a "class:" key built from an item
 * class's simple name. listTypeKeys gathers those keys from the item registry, displayType turns a
 * key into a label, and matchesType tests a stack against a key. Type keys are run through
 * normalizeTypeKey before lookup, so case, outer spaces and spaces versus underscores do not
 * matter.
 */
package com.jaltevia.customs.fbxmoffler.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.TridentItem;

public final class HandItemTypeCatalog {
    /**
     * Plural forms only, listed first by listTypeKeys in this order; matchesType also accepts each
     * singular form, and "edible" as well as "food".
     */
    private static final List<String> BUILTIN_TYPE_KEYS = List.of(
        "any",
        "tools",
        "axes",
        "pickaxes",
        "shovels",
        "hoes",
        "swords",
        "weapons",
        "bows",
        "crossbows",
        "tridents",
        "shields",
        "fishing_rods",
        "shears",
        "block_items",
        "food"
    );

    /**
     * Keyed by the same plural keys, so displayType on a singular such as "axe" finds no label and
     * returns "axe" unchanged.
     */
    private static final Map<String, String> BUILTIN_LABELS = new LinkedHashMap<>();

    static {
        BUILTIN_LABELS.put("any", "Any");
        BUILTIN_LABELS.put("tools", "Tools");
        BUILTIN_LABELS.put("axes", "Axes");
        BUILTIN_LABELS.put("pickaxes", "Pickaxes");
        BUILTIN_LABELS.put("shovels", "Shovels");
        BUILTIN_LABELS.put("hoes", "Hoes");
        BUILTIN_LABELS.put("swords", "Swords");
        BUILTIN_LABELS.put("weapons", "Weapons");
        BUILTIN_LABELS.put("bows", "Bows");
        BUILTIN_LABELS.put("crossbows", "Crossbows");
        BUILTIN_LABELS.put("tridents", "Tridents");
        BUILTIN_LABELS.put("shields", "Shields");
        BUILTIN_LABELS.put("fishing_rods", "Fishing Rods");
        BUILTIN_LABELS.put("shears", "Shears");
        BUILTIN_LABELS.put("block_items", "Block Items");
        BUILTIN_LABELS.put("food", "Food");
    }

    private HandItemTypeCatalog() {
    }

    /**
     * Seeds a LinkedHashSet with the built-in keys, then adds one "class:" key per distinct simple
     * name of an item's own class, so duplicates collapse and built-ins stay first. Only the
     * concrete class is listed, though matchesClassType also matches superclasses.
     */
    public static List<String> listTypeKeys() {
        Set<String> out = new LinkedHashSet<>(BUILTIN_TYPE_KEYS);
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == null) {
                continue;
            }

            // For the plain Item class the token is "item", since a name of exactly four letters
            // keeps its suffix; that token is skipped below. An empty simple name also yields an
            // empty token and is skipped.
            String token = normalizeClassToken(item.getClass().getSimpleName());
            if (!token.isEmpty() && !"item".equals(token)) {
                out.add("class:" + token);
            }
        }

        return new ArrayList<>(out);
    }

    /**
     * Returns every registry id as a string except minecraft:air, sorted with String.compareTo, so
     * namespace and path sort as one string.
     */
    public static List<String> listItemIds() {
        List<String> out = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (id == null) {
                continue;
            }

            String value = id.toString();
            if ("minecraft:air".equals(value)) {
                continue;
            }
            out.add(value);
        }

        out.sort(String::compareTo);
        return out;
    }

    /**
     * For example, " Fishing Rods " normalizes to "fishing_rods" and gets the label "Fishing
     * Rods", and "class:ShovelItem" becomes "class:shovel" and then "Class: shovel". Any other key
     * comes back normalized, so "My Type" gives "my_type" and null gives "".
     */
    public static String displayType(String key) {
        String normalized = normalizeTypeKey(key);

        String builtin = BUILTIN_LABELS.get(normalized);
        if (builtin != null) {
            return builtin;
        }

        if (normalized.startsWith("class:")) {
            String token = normalized.substring("class:".length());
            return "Class: " + token.replace('_', ' ');
        }

        return normalized;
    }

    /**
     * Null or empty stacks and blank keys never match, and unknown keys without the class prefix
     * give false.
     */
    public static boolean matchesType(ItemStack stack, String key) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        Item item = stack.getItem();
        if (item == null) {
            return false;
        }

        String normalized = normalizeTypeKey(key);
        if (normalized.isEmpty()) {
            return false;
        }

        return switch (normalized) {
            case "any" -> true;
            case "tool", "tools" -> isTool(item);
            case "axe", "axes" -> item instanceof AxeItem;
            // Pickaxes and swords are matched by exact simple class name anywhere in the class
            // chain, not by instanceof.
            case "pickaxe", "pickaxes" -> hasItemClass(item, "PickaxeItem");
            case "shovel", "shovels" -> item instanceof ShovelItem;
            case "hoe", "hoes" -> item instanceof HoeItem;
            case "sword", "swords" -> hasItemClass(item, "SwordItem");
            case "weapon", "weapons" -> isWeapon(item);
            case "bow", "bows" -> item instanceof BowItem;
            case "crossbow", "crossbows" -> item instanceof CrossbowItem;
            case "trident", "tridents" -> item instanceof TridentItem;
            case "shield", "shields" -> item instanceof ShieldItem;
            case "fishing_rod", "fishing_rods" -> item instanceof FishingRodItem;
            case "shear", "shears" -> item instanceof ShearsItem;
            case "block_item", "block_items" -> item instanceof BlockItem;
            // Food is judged by the stack's FOOD data component, not its item class, so two stacks
            // of one item can differ.
            case "food", "edible" -> stack.get(DataComponents.FOOD) != null;
            default -> normalized.startsWith("class:")
                ? matchesClassType(item, normalized.substring("class:".length()))
                : false;
        };
    }

    /**
     * In id mode the selector is only trimmed and lowercased, e.g. " Minecraft:Stone " gives
     * "minecraft:stone"; otherwise it is normalized as a type key. Null or blank gives "" in both
     * modes.
     */
    public static String sanitizeSelector(String selector, boolean idMode) {
        if (selector == null) {
            return "";
        }

        String value = selector.trim();
        if (value.isEmpty()) {
            return "";
        }

        if (idMode) {
            return value.toLowerCase(Locale.ROOT);
        }

        return normalizeTypeKey(value);
    }

    /**
     * Swords, shears and fishing rods count as tools here, and swords are also weapons.
     */
    private static boolean isTool(Item item) {
        return item instanceof AxeItem
            || hasItemClass(item, "PickaxeItem")
            || item instanceof ShovelItem
            || item instanceof HoeItem
            || hasItemClass(item, "SwordItem")
            || item instanceof ShearsItem
            || item instanceof FishingRodItem;
    }

    private static boolean isWeapon(Item item) {
        return hasItemClass(item, "SwordItem")
            || item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof TridentItem;
    }

    /**
     * Walks the class chain up to Object and compares each simple name after the same token
     * normalization. Because the chain always passes through Item, "class:item" matches every
     * item, even though listTypeKeys never offers that key.
     */
    private static boolean matchesClassType(Item item, String rawToken) {
        String token = normalizeTypeKey(rawToken);
        if (token.isEmpty()) {
            return false;
        }

        Class<?> type = item.getClass();
        while (type != null) {
            String classToken = normalizeClassToken(type.getSimpleName());
            if (token.equals(classToken)) {
                return true;
            }
            type = type.getSuperclass();
        }

        return false;
    }

    /**
     * Exact, case-sensitive comparison of simple names only; package names are ignored.
     */
    private static boolean hasItemClass(Item item, String simpleName) {
        Class<?> type = item.getClass();
        while (type != null) {
            if (simpleName.equals(type.getSimpleName())) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * The prefix check runs after lowercasing, so "CLASS:" works too. "class:Bow Item" becomes
     * "class:bow" because the space is dropped inside the token, while outside the class prefix
     * spaces become underscores, as in "fishing rods" to "fishing_rods".
     */
    private static String normalizeTypeKey(String raw) {
        if (raw == null) {
            return "";
        }

        String lower = raw.trim().toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) {
            return "";
        }

        if (lower.startsWith("class:")) {
            return "class:" + normalizeClassToken(lower.substring("class:".length()));
        }

        return lower.replace(' ', '_');
    }

    /**
     * Keeps letters and digits and maps '_' and '-' to '_', dropping all else. No separator is
     * added between words, so "FishingRodItem" gives "fishingrod".
     */
    private static String normalizeClassToken(String rawSimpleName) {
        if (rawSimpleName == null) {
            return "";
        }

        String lower = rawSimpleName.trim().toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) {
            return "";
        }

        // The length check keeps a bare "item" intact instead of reducing it to an empty string.
        if (lower.endsWith("item") && lower.length() > 4) {
            lower = lower.substring(0, lower.length() - 4);
        }

        StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else if (c == '_' || c == '-') {
                sb.append('_');
            }
        }
        return sb.toString();
    }
}
