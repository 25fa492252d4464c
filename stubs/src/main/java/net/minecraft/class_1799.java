package net.minecraft;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Stand-in for Minecraft's item stack under its intermediary name (not the real game): a Mojang ItemStack. */
public class class_1799 extends ItemStack {
    public static final class_1799 field_8037 = new class_1799(Items.AIR, 0);

    public class_1799(Item item) {
        super(item);
    }

    private class_1799(Item item, int count) {
        super(item, count);
    }

    /** Host side: the same stack under this name. */
    public static class_1799 of(ItemStack stack) {
        return stack instanceof class_1799 same ? same : new class_1799(stack.getItem(), stack.getCount());
    }

    public boolean method_7960() {
        return isEmpty();
    }

    public int method_7947() {
        return getCount();
    }

    public class_1799 method_7972() {
        return new class_1799(getItem(), getCount());
    }

    public Item method_7909() {
        return getItem();
    }

    public boolean method_31574(Item item) {
        return is(item);
    }

    public <T> T method_57824(DataComponentType<T> type) {
        return get(type);
    }
}
