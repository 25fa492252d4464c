package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Stand-in for Minecraft's compound NBT tag (not the real game): named values kept in insertion order. */
public class CompoundTag {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer i ? i : fallback;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    /** Host side: the tag as a JSON object, for the world's save file (strings and integers, as the tag holds). */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((k, v) -> json.add(k, v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(v))));
        return json;
    }

    /** Host side: the tag a {@link #toJson()} object was written from. */
    public static CompoundTag fromJson(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        json.entrySet().forEach(e -> {
            JsonPrimitive value = e.getValue().getAsJsonPrimitive();
            if (value.isNumber()) {
                tag.putInt(e.getKey(), value.getAsInt());
            } else {
                tag.putString(e.getKey(), value.getAsString());
            }
        });
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
            .append(v instanceof String s ? "\"" + s.replace("\"", "\\\"") + "\"" : v));
        return sb.append('}').toString();
    }
}
