// Stand-in for Minecraft's TagParser: reads SNBT compounds ({key:value,...}) with nested compounds, lists,
// arrays, quoted strings and plain values.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    static final String BARE = "[A-Za-z0-9._+-]+";
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (!peek('}')) {
            do {
                String key = peek('"') || peek('\'') ? quoted() : bare();
                expect(':');
                tag.put(key, value());
            } while (accept(','));
        }
        expect('}');
        return tag;
    }

    /**
     * Minecraft turns each value into a typed tag and rejects mixed typed arrays; this stub keeps
     * every value as its text, so 1b stays the text 1b and [B;1,x] is accepted.
     */
    private String value() throws CommandSyntaxException {
        if (peek('{')) return compound().toString();
        if (peek('"') || peek('\'')) return quote(quoted());
        if (!accept('[')) return bare();
        StringBuilder list = new StringBuilder("[");
        if (text.startsWith(";", pos + 1) && "BIL".indexOf(text.charAt(pos)) >= 0) {
            list.append(text.charAt(pos)).append(';');
            pos += 2;
        }
        if (!peek(']')) {
            do {
                if (list.length() > 1 && list.charAt(list.length() - 1) != ';') list.append(',');
                list.append(value());
            } while (accept(','));
        }
        expect(']');
        return list.append(']').toString();
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder value = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            char next = text.charAt(pos++);
            // Minecraft's reader allows only a backslash or the quote after a backslash and throws
            // on any other; this stub takes any character after it.
            if (next == '\\' && pos < text.length()) next = text.charAt(pos++);
            value.append(next);
        }
        if (pos++ >= text.length()) throw error("Unclosed quoted string");
        return value.toString();
    }

    private String bare() throws CommandSyntaxException {
        skipSpace();
        int start = pos;
        while (pos < text.length() && String.valueOf(text.charAt(pos)).matches(BARE)) pos++;
        if (start == pos) throw error("Expected value");
        return text.substring(start, pos);
    }

    private boolean peek(char expected) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == expected;
    }

    private boolean accept(char expected) {
        if (!peek(expected)) return false;
        pos++;
        return true;
    }

    private void expect(char expected) throws CommandSyntaxException {
        if (!accept(expected)) throw error("Expected '" + expected + "'");
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }
}
