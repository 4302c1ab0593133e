// Stand-in for Minecraft's Component: a chat text whose plain text the stand-in server prints.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: this component's own text, then its appended parts. */
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
