// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's TextFieldWidget (intermediary class_342): one line of editable text with a cursor and
 * a selection; typed characters replace the selection, up to the maximum length (32 unless set).
 */
public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionStart;
    private class_2561 placeholder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1852(String text) { // setText
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        selectionStart = cursor;
    }

    public String method_1882() { // getText
        return text;
    }

    public void method_1880(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1862(boolean visible) { // setVisible
        this.field_22764 = visible;
    }

    public void method_47404(class_2561 placeholder) { // setPlaceholder
        this.placeholder = placeholder;
    }

    public class_2561 placeholder() {
        return placeholder;
    }

    /** Selects the whole text, as Ctrl+A does (the stand-in's helper for the console). */
    public void selectAll() {
        selectionStart = 0;
        cursor = text.length();
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) { // onClick: puts the cursor where clicked
        int at = (int) (click.comp_4798() - method_46426() - 4) / class_327.CHAR_WIDTH;
        cursor = Math.max(0, Math.min(text.length(), at));
        selectionStart = cursor;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) { // charTyped
        if (!field_22764 || !method_25370() || Character.isISOControl(chr)) {
            return false;
        }
        int from = Math.min(cursor, selectionStart);
        int to = Math.max(cursor, selectionStart);
        if (text.length() - (to - from) >= maxLength) {
            return true;
        }
        text = text.substring(0, from) + chr + text.substring(to);
        cursor = from + 1;
        selectionStart = cursor;
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) { // renderWidget
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF000000);
        context.method_73198(x, y, method_25368(), method_25364(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int textY = y + (method_25364() - font.field_2000) / 2;
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(font, placeholder, x + 4, textY, 0xFF707070, false);
        } else {
            context.method_51433(font, font.method_27523(text, method_25368() - 8), x + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
