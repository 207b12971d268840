/* Stand-in for the Minecraft server: a text display (a hologram line). */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.TextDisplay;

public class STextDisplay extends SDisplay implements TextDisplay {
    private Component text = Component.empty();
    private TextDisplay.TextAlignment alignment;
    private int lineWidth = 200;
    private boolean shadowed;

    public Component text() {
        return text;
    }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public String getText() {
        return LegacyComponentSerializer.legacySection().serialize(text);
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(text);
    }

    public TextDisplay.TextAlignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(TextDisplay.TextAlignment value) {
        alignment = value;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(int value) {
        lineWidth = value;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    @Override
    public void setShadowed(boolean value) {
        shadowed = value;
    }
}
