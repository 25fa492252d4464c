package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's text field (not the real game): a value edited at a cursor by typed characters and by
 * Backspace, Delete, Left, Right, Home and End, cut to the max length; the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;
    private Component hint;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = next.length();
        // Notifies the responder only when the value really changes, unlike Minecraft, whose
        // setValue notifies it even for unchanged text.
        change(next);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            cursor = Math.min(cursor, maxLength);
            change(value.substring(0, maxLength));
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void moveCursorTo(int position, boolean extendSelection) {
        // Ignores extendSelection, since this stub keeps no selection.
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    private boolean canType() {
        return visible && active && editable;
    }

    private void change(String next) {
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Skips the focus check that Minecraft makes before taking typing, and refuses only
        // control characters.
        if (!canType() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        String typed = Character.toString(event.codepoint());
        if (value.length() + typed.length() <= maxLength) {
            String next = value.substring(0, cursor) + typed + value.substring(cursor);
            cursor += typed.length();
            change(next);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canType()) {
            return false;
        }
        // Modifiers are ignored, so Ctrl shortcuts and Shift selection do nothing, unlike
        // Minecraft.
        switch (event.key()) {
            case 259 -> {
                if (cursor > 0) {
                    cursor--;
                    change(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case 261 -> {
                if (cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (bordered) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
            graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        int x = getX() + (bordered ? 4 : 0);
        int y = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, x, y, textColorUneditable);
        } else {
            // Always shows the start of the text, with no cursor, selection or scrolling, unlike
            // Minecraft's field.
            graphics.text(font, font.plainSubstrByWidth(value, width - (bordered ? 8 : 0)), x, y,
                editable ? textColor : textColorUneditable);
        }
    }
}
