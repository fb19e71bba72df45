/**
 * Measures and draws a font for codes 32 to 255 whose glyphs are two stacked sprites, slot
 * baseIndex+i and slot baseIndex+i+224; advances precomputed here are used by drawText and
 * advanceOf, plus the global textColorShift.
 */
final class TextLayout {
    byte[] advances;
    private int baseIndex;

    TextLayout(Flags flags, int baseIndex) {
        this.baseIndex = baseIndex;
        advances = new byte[224];
        // If the second layer has width, the advance spans both layers: offset 1 width 5 and
        // offset 0 width 3 give 6 - 0 - 1 = 5.
        for (int i = 1; i < 224; i++) {
            int pos = i + baseIndex;
            int baseTop = flags.getOffsetX(pos);
            int baseBottom = flags.getOffsetX(pos + 224);
            int topEnd = baseTop + flags.getWidth(pos);
            int bottomEnd = baseBottom + flags.getWidth(pos + 224);
            if (baseBottom != bottomEnd) {
                int minStart = baseTop < baseBottom ? baseTop : baseBottom;
                int maxEnd = topEnd > bottomEnd ? topEnd : bottomEnd;
                advances[i] = (byte) (maxEnd - minStart - 1);
            } else {
                advances[i] = (byte) (topEnd - baseTop - 1);
            }
        }
        // Codes 32 and 160 get two thirds of the advance of 'A', minus one: 7 gives 14 / 3 - 1 =
        // 3.
        advances[128] = advances[0] = (byte) ((advances[33] << 1) / 3 - 1);
    }

    static int glyphIndex(int code) {
        int index;
        // Codes below 32 act like a space; byte -1 masks to 255 and gives 223.
        int offset = (index = code & 0xff) - 32;
        if (index < 32) {
            offset = 0;
        }
        return offset;
    }

    final int drawText(PixelBuffer buffer, byte[] text, int start, int length, int x, int y, boolean fixed) {
        byte textColorShift = Globals.textColorShift;
        int code = text[start] & 0xff;
        int index;
        int offset;
        if ((index = glyphIndex(code)) == 0) {
            offset = ScriptVm.map.getOffsetX(baseIndex + glyphIndex(65));
        } else {
            int glyph = ScriptVm.map.getOffsetX(baseIndex + index);
            int glyphBelow = ScriptVm.map.getOffsetX(baseIndex + index + 224);
            offset = glyph < glyphBelow ? glyph : glyphBelow;
        }
        // Places the first glyph's leftmost pixel at x.
        int shift = -offset;
        int end = length + start;
        for (int pos = start; pos < end && text[pos] != 0; pos++) {
            int glyph;
            // Index 124, code 156, draws nothing and adds no advance.
            if ((glyph = glyphIndex(text[pos])) != 124) {
                int slot = glyph + baseIndex;
                if (ScriptVm.map.getWidth(slot) != 0) {
                    ScriptVm.map.draw(buffer, slot, x + shift, y, false);
                    ScriptVm.map.draw(buffer, slot + 224, x + shift, y, false);
                }
                x += (fixed ? advances[16] : advances[glyph]) + textColorShift;
            }
        }
        return x;
    }

    final int advanceOf(int code) {
        return advances[glyphIndex(code)] + Globals.textColorShift;
    }

    final int spaceWidth() {
        // Height of the 'A' slot times 10/8: 8 gives 10.
        return ScriptVm.map.getHeight(baseIndex + 65 - 32) * 10 >> 3;
    }
}
