/*
 * Turns a bit sequence from a HeaderParser into text by switching among three modes: digit pairs,
 * an alphanumeric set and a wider set that includes punctuation. decodeString calls decodeChunk
 * repeatedly; decodeChunk seeks the shared BitBuffer to an offset and runs decodeMode. The
 * buffer's mode flags choose which step method runs. Each step consumes characters while its latch
 * test matches, then either stops on a terminal character or reads the next bits to skip and align
 * the buffer. A digit held back by one chunk is carried into the next through prev, and each
 * chunk's text goes through CharMapper.decode before being appended. Decoding ends when a chunk
 * makes no progress.
 */
package codec.text;

import codec.DecodeException;
import codec.ParseException;
import codec.common.HeaderParser;

final class TextDecoder {
    private final BitBuffer buffer = new BitBuffer();
    /**
     * Shared builder cleared at the start of each decodeChunk, so overlapping calls on one
     * instance would mix their text.
     */
    private final StringBuilder result = new StringBuilder();
    private final HeaderParser bits;

    TextDecoder(HeaderParser bits) {
        this.bits = bits;
    }

    /**
     * Five-bit values 5 to 14 become value+43, e.g. 7 gives 50, '2', and 15 gives '$'. Anything
     * else is read again as six bits: 32 to 57 become value+33, e.g. 32 gives 'A', and 58 to 62
     * are fixed punctuation. The first argument of each DecodedChar is the index after the
     * character, which callers seek to.
     */
    private DecodedChar readUpperChar(int bitIndex) {
        int value = readBitsAt(bitIndex, 5);
        if (value == 15) {
            return new DecodedChar(bitIndex + 5, '$');
        }
        if (value >= 5 && value < 15) {
            return new DecodedChar(bitIndex + 5, (char) (value + 43));
        }
        value = readBitsAt(bitIndex, 6);
        if (value >= 32 && value < 58) {
            return new DecodedChar(bitIndex + 6, (char) (value + 33));
        }
        switch (value) {
            case 58:
                return new DecodedChar(bitIndex + 6, '*');
            case 59:
                return new DecodedChar(bitIndex + 6, ',');
            case 60:
                return new DecodedChar(bitIndex + 6, '-');
            case 61:
                return new DecodedChar(bitIndex + 6, '.');
            case 62:
                return new DecodedChar(bitIndex + 6, '/');
            default:
                // Unlike readPunctChar this throws an unchecked exception; isUpperLatch admits
                // only values handled above, so the loop in decodeUpperMode does not reach it.
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
        }
    }

    /**
     * Shares the five-bit digit and '$' handling with readUpperChar. Seven-bit values 64 to 89
     * become value+1, e.g. 64 gives 'A', and 90 to 115 become value+7, e.g. 90 gives 'a'.
     * Eight-bit 232 to 252 map to punctuation and space.
     */
    private DecodedChar readPunctChar(int bitIndex) throws DecodeException {
        int value5 = readBitsAt(bitIndex, 5);
        if (value5 == 15) {
            return new DecodedChar(bitIndex + 5, '$');
        }
        if (value5 >= 5 && value5 < 15) {
            return new DecodedChar(bitIndex + 5, (char) (value5 + 43));
        }
        int value7 = readBitsAt(bitIndex, 7);
        if (value7 >= 64 && value7 < 90) {
            return new DecodedChar(bitIndex + 7, (char) (value7 + 1));
        }
        if (value7 >= 90 && value7 < 116) {
            return new DecodedChar(bitIndex + 7, (char) (value7 + 7));
        }
        int value8 = readBitsAt(bitIndex, 8);
        switch (value8) {
            case 232:
                return new DecodedChar(bitIndex + 8, '!');
            case 233:
                return new DecodedChar(bitIndex + 8, '\"');
            case 234:
                return new DecodedChar(bitIndex + 8, '%');
            case 235:
                return new DecodedChar(bitIndex + 8, '&');
            case 236:
                return new DecodedChar(bitIndex + 8, '\'');
            case 237:
                return new DecodedChar(bitIndex + 8, '(');
            case 238:
                return new DecodedChar(bitIndex + 8, ')');
            case 239:
                return new DecodedChar(bitIndex + 8, '*');
            case 240:
                return new DecodedChar(bitIndex + 8, '+');
            case 241:
                return new DecodedChar(bitIndex + 8, ',');
            case 242:
                return new DecodedChar(bitIndex + 8, '-');
            case 243:
                return new DecodedChar(bitIndex + 8, '.');
            case 244:
                return new DecodedChar(bitIndex + 8, '/');
            case 245:
                return new DecodedChar(bitIndex + 8, ':');
            case 246:
                return new DecodedChar(bitIndex + 8, ';');
            case 247:
                return new DecodedChar(bitIndex + 8, '<');
            case 248:
                return new DecodedChar(bitIndex + 8, '=');
            case 249:
                return new DecodedChar(bitIndex + 8, '>');
            case 250:
                return new DecodedChar(bitIndex + 8, '?');
            case 251:
                return new DecodedChar(bitIndex + 8, '_');
            case 252:
                return new DecodedChar(bitIndex + 8, ' ');
            default:
                throw DecodeException.create();
        }
    }

    /**
     * Normally 7 bits minus 8 are split base 11 into two digits; bits 0100000 give 32-8 = 24, so
     * first 2 and second 2. With fewer than 7 bits left, 4 bits are read and the position jumps to
     * the end: 0 gives (10, 10) and 5 gives (4, 10).
     */
    private ModeResult readDigits(int bitIndex) throws DecodeException {
        int endIndex = bitIndex + 7;
        if (endIndex > bits.length()) {
            int value = readBitsAt(bitIndex, 4);
            return value == 0 ? new ModeResult(bits.length(), 10, 10) : new ModeResult(bits.length(), value - 1, 10);
        } else {
            int value = readBitsAt(bitIndex, 7) - 8;
            return new ModeResult(endIndex, value / 11, value % 11);
        }
    }

    /**
     * Most significant bit first; set bits 1, 0, 1 at index give 0b101 = 5.
     */
    static int readBits(HeaderParser bits, int index, int count) {
        int value = 0;

        for (int i = 0; i < count; i++) {
            if (bits.isBitSet(index + i)) {
                value |= 1 << (count - i - 1);
            }
        }

        return value;
    }

    /**
     * True only if three bits fit before the end and all three are clear.
     */
    private boolean isTerminator(int index) {
        int endIndex = index + 3;
        if (endIndex > bits.length()) {
            return false;
        }

        for (int i = index; i < endIndex; i++) {
            if (bits.isBitSet(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches the pattern 00100 starting at index. If the end comes early, a matching prefix is
     * enough, e.g. two remaining clear bits return true; at least one bit must remain.
     */
    private boolean isBinaryLatch(int index) {
        if (index + 1 > bits.length()) {
            return false;
        } else {
            for (int i = 0; i < 5; i++) {
                int offsetIndex = i + index;
                if (offsetIndex >= bits.length()) {
                    return true;
                }

                if (i == 2) {
                    if (!bits.isBitSet(index + 2)) {
                        return false;
                    }
                } else if (bits.isBitSet(offsetIndex)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Four clear bits, or clear bits all the way to the end if fewer than four remain.
     */
    private boolean isMixedLatch(int index) {
        if (index + 1 > bits.length()) {
            return false;
        } else {
            for (int i = 0; i < 4; i++) {
                int offsetIndex = i + index;
                if (offsetIndex >= bits.length()) {
                    return true;
                }

                if (bits.isBitSet(offsetIndex)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Five-bit 5 to 15 or six-bit 16 to 62, the ranges readUpperChar can decode.
     */
    private boolean isUpperLatch(int index) {
        if (index + 5 > bits.length()) {
            return false;
        } else {
            int value = readBitsAt(index, 5);
            if (value >= 5 && value < 16) {
                return true;
            } else if (index + 6 > bits.length()) {
                return false;
            } else {
                value = readBitsAt(index, 6);
                return value >= 16 && value < 63;
            }
        }
    }

    /**
     * Accepts exactly the five-, seven- and eight-bit ranges readPunctChar maps, so the loop in
     * decodeLowerMode never reaches its DecodeException.
     */
    private boolean isLowerLatch(int index) {
        if (index + 5 > bits.length()) {
            return false;
        } else {
            int value = readBitsAt(index, 5);
            if (value >= 5 && value < 16) {
                return true;
            } else if (index + 7 > bits.length()) {
                return false;
            } else {
                value = readBitsAt(index, 7);
                if (value >= 64 && value < 116) {
                    return true;
                } else if (index + 8 > bits.length()) {
                    return false;
                } else {
                    value = readBitsAt(index, 8);
                    return value >= 232 && value < 253;
                }
            }
        }
    }

    /**
     * With at least 7 bits left, true when any of the first four bits is set; with 4 to 6 bits
     * left, true regardless of content; with fewer than 4, false.
     */
    private boolean isNumericLatch(int index) {
        if (index + 7 > bits.length()) {
            return index + 4 <= bits.length();
        } else {
            for (int i = index; i < index + 3; i++) {
                if (bits.isBitSet(i)) {
                    return true;
                }
            }

            return bits.isBitSet(index + 3);
        }
    }

    /**
     * A terminal character ends the chunk without being appended. When no character latch matches,
     * three clear bits are skipped followed by alignToWord, or a 00100 pattern is skipped, or the
     * position jumps to the end if too few bits remain, followed by alignToNibble.
     */
    private StepResult decodeUpperMode() {
        while (this.isUpperLatch(buffer.position())) {
            DecodedChar decode = this.readUpperChar(buffer.position());
            buffer.seek(decode.bitsUsed());
            if (decode.isTerminal()) {
                DecodeResult out = new DecodeResult(buffer.position(), result.toString());
                return new StepResult(out, true);
            }

            result.append(decode.value());
        }

        if (this.isTerminator(buffer.position())) {
            buffer.skip(3);
            buffer.alignToWord();
        } else if (this.isBinaryLatch(buffer.position())) {
            if (buffer.position() + 5 < this.bits.length()) {
                buffer.skip(5);
            } else {
                buffer.seek(this.bits.length());
            }

            buffer.alignToNibble();
        }

        return new StepResult(false);
    }

    private DecodeResult decodeMode() throws DecodeException {
        boolean isCompleted;
        int position;
        StepResult stepResult;
        do {
            position = buffer.position();
            if (buffer.isUpperMode()) {
                stepResult = this.decodeUpperMode();
                isCompleted = stepResult.done();
            } else if (buffer.isLowerMode()) {
                stepResult = this.decodeLowerMode();
                isCompleted = stepResult.done();
            } else {
                stepResult = this.decodeNumericMode();
                isCompleted = stepResult.done();
            }

            // Equivalent to stopping when the step reports done or leaves the position unchanged;
            // a stop without done can return a null result, which decodeChunk allows for.
            if (position != buffer.position() && !isCompleted) {
                isCompleted = false;
            } else {
                isCompleted = true;
            }
        } while (!isCompleted);

        return stepResult.result();
    }

    private StepResult decodeLowerMode() throws DecodeException {
        while (this.isLowerLatch(buffer.position())) {
            DecodedChar decode = this.readPunctChar(buffer.position());
            buffer.seek(decode.bitsUsed());
            if (decode.isTerminal()) {
                DecodeResult out = new DecodeResult(buffer.position(), result.toString());
                return new StepResult(out, true);
            }

            result.append(decode.value());
        }

        if (this.isTerminator(buffer.position())) {
            buffer.skip(3);
            buffer.alignToWord();
        } else if (this.isBinaryLatch(buffer.position())) {
            // Same exits as decodeUpperMode, except that the binary pattern is followed by
            // alignToByte.
            if (buffer.position() + 5 < this.bits.length()) {
                buffer.skip(5);
            } else {
                buffer.seek(this.bits.length());
            }

            buffer.alignToByte();
        }

        return new StepResult(false);
    }

    private StepResult decodeNumericMode() throws DecodeException {
        while (this.isNumericLatch(buffer.position())) {
            ModeResult decode = this.readDigits(buffer.position());
            buffer.seek(decode.bitsUsed());
            if (decode.isTerminal()) {
                // When the pair has no second digit, its second value is kept as extra for
                // decodeString to carry into the next chunk.
                DecodeResult res = decode.hasSecond() ? new DecodeResult(buffer.position(), result.toString()) : new DecodeResult(buffer.position(), result.toString(), decode.second());
                return new StepResult(res, true);
            }

            result.append(decode.first());
            DecodeResult res;
            // After the first digit is appended, a pair reporting hasSecond ends the chunk before
            // its second value is used.
            if (decode.hasSecond()) {
                res = new DecodeResult(buffer.position(), result.toString());
                return new StepResult(res, true);
            }

            result.append(decode.second());
        }

        // Here the buffer aligns first and then skips 4 bits, the reverse of the other modes.
        if (this.isMixedLatch(buffer.position())) {
            buffer.alignToByte();
            buffer.skip(4);
        }

        return new StepResult(false);
    }

    /**
     * Appends to the caller's builder, so any text already in it is part of the return value; a
     * null from CharMapper.decode adds nothing to it. The loop stops when a chunk ends where it
     * began.
     */
    String decodeString(StringBuilder buffer, int bitsOffset) throws DecodeException, ParseException {
        String prev = null;

        DecodeResult result;
        do {
            result = decodeChunk(bitsOffset, prev);
            String str = CharMapper.decode(result.text());
            if (str != null) {
                buffer.append(str);
            }

            prev = result.hasExtra() ? String.valueOf(result.extra()) : null;
            if (bitsOffset == result.nextIndex()) {
                return buffer.toString();
            }

            bitsOffset = result.nextIndex();
        } while (true);
    }

    /**
     * Seeds the cleared builder with any carried digit, and returns the buffer position after
     * decoding as the next offset together with any extra from decodeMode.
     */
    DecodeResult decodeChunk(int bitsOffset, String prev) throws DecodeException {
        result.setLength(0);
        DecodeResult decode;
        if (prev != null) {
            result.append(prev);
        }

        buffer.seek(bitsOffset);
        decode = decodeMode();
        return decode != null && decode.hasExtra() ? new DecodeResult(buffer.position(), result.toString(), decode.extra()) : new DecodeResult(buffer.position(), result.toString());
    }

    int readBitsAt(int bitIndex, int count) {
        return readBits(bits, bitIndex, count);
    }
}
