// Stand-in for Minecraft's MutableComponent: a literal text with appended parts; styles are accepted and not kept.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** withStyle */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return this;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }
}
