package app.charset;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.DecodeHintType;

public final class CharsetDetector {

    private static final String defaultCharset = Charset.defaultCharset().name();
    private static final boolean isSjisLocale =
            "SJIS".equalsIgnoreCase(defaultCharset) || "EUC_JP".equalsIgnoreCase(defaultCharset);

    /**
     * A hint under CHARACTER_SET wins outright. Otherwise the bytes are scanned to rule out UTF-8,
     * ISO-8859-1 and Shift_JIS, and the result is "UTF8", "SJIS", "ISO8859_1" or the platform
     * default. Empty input leaves all three possible and ends in the 10% test, where 0 * 10 >= 0
     * gives "SJIS".
     */
    public static String guessEncoding(byte[] bytes, Map<DecodeHintType, ?> hints) {
        if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
            return hints.get(DecodeHintType.CHARACTER_SET).toString();
        }
        int length = bytes.length;
        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        // The check needs at least one byte after EF BB BF, so an array holding only the three BOM
        // bytes does not count as having a BOM.
        boolean utf8bom = bytes.length > 3
                && bytes[0] == (byte) 0xEF
                && bytes[1] == (byte) 0xBB
                && bytes[2] == (byte) 0xBF;
        int utf8TwoBytesSequences = 0, utf8ThreeBytesSequences = 0, utf8FourBytesSequences = 0, utf8LeftToRead = 0,
                latin2Count = 0, sjisLeftToRead = 0, sjisKatakanaChars = 0,
                consecutiveKanji = 0, consecutiveKatakana = 0, maxConsecutiveKanji = 0, maxConsecutiveKatakana = 0;
        byte current;
        // The scan stops early once all three encodings are ruled out.
        for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8); i++) {
            current = bytes[i];
            int unsignedByte = current & 0xFF;

            // UTF-8 stats
            if (canBeUTF8) {
                if (utf8LeftToRead > 0) {
                    // continuation bytes expected
                    if ((current & 0x80) != 0x80) {
                        canBeUTF8 = false;
                    } else {
                        utf8LeftToRead--;
                    }
                } else if ((current & 0x80) == 0x80) {
                    // lead byte of a multi-byte sequence
                    if ((current & 0x40) == 0x40) {
                        // Each further high bit in the lead byte adds one expected continuation
                        // byte. For example, 110xxxxx expects 1, 1110xxxx (such as 0xE3) expects
                        // 2, and 11110xxx expects 3.
                        utf8LeftToRead++;
                        if ((current & 0x20) == 0x20) {
                            utf8LeftToRead++;
                            if ((current & 0x10) == 0x10) {
                                utf8LeftToRead++;
                                if ((current & 0x08) == 0x08) {
                                    // 5-6 byte seq is beyond valid UTF-8
                                    canBeUTF8 = false;
                                } else {
                                    utf8FourBytesSequences++;
                                }
                            } else {
                                utf8ThreeBytesSequences++;
                            }
                        } else {
                            utf8TwoBytesSequences++;
                        }
                    } else {
                        // a continuation byte cannot start a sequence
                        canBeUTF8 = false;
                    }
                }

            }

            // ISO-8859-1 stats
            if (canBeISO88591) {
                // Bytes 0x80-0x9F are C1 control codes, so their presence rules out ISO-8859-1
                // text.
                if (unsignedByte > 0x7F && unsignedByte < 0xA0) {
                    canBeISO88591 = false;
                } else if (unsignedByte > 0x9F && (unsignedByte < 0xC0 || unsignedByte == 0xD7 || unsignedByte == 0xF7)) {
                    // This counts the symbol range 0xA0-0xBF plus the multiply and divide signs
                    // (0xD7, 0xF7). The count is later used in the 10% test.
                    latin2Count++;
                }
            }

            // Shift_JIS stats
            if (canBeShiftJIS) {

                if (sjisLeftToRead > 0) {

                    // A Shift_JIS trail byte must be 0x40-0xFC and must not be 0x7F.
                    if (unsignedByte < 0x40 || unsignedByte == 0x7F || unsignedByte > 0xFC) {
                        canBeShiftJIS = false;
                    } else {
                        sjisLeftToRead--;
                    }

                } else if (unsignedByte == 0x80 || unsignedByte == 0xA0 || unsignedByte > 0xEF) {
                    canBeShiftJIS = false;
                } else if (unsignedByte > 0xA0 && unsignedByte < 0xE0) {
                    // Single bytes 0xA1-0xDF are half-width katakana. A run of them breaks any run
                    // of double-byte characters.
                    sjisKatakanaChars++;
                    consecutiveKanji = 0;
                    consecutiveKatakana++;
                    if (consecutiveKatakana > maxConsecutiveKatakana) {
                        maxConsecutiveKatakana = consecutiveKatakana;
                    }
                } else if (unsignedByte > 0x7F) {
                    // Lead bytes 0x81-0x9F and 0xE0-0xEF each start a two-byte character, and each
                    // one extends the double-byte run.
                    sjisLeftToRead++;
                        consecutiveKanji++;
                        if (consecutiveKanji > maxConsecutiveKanji) {
                            maxConsecutiveKanji = consecutiveKanji;
                        }
                    consecutiveKatakana = 0;
                } else {
                    consecutiveKanji = 0;
                    consecutiveKatakana= 0;
                }

            }

        }

        // A multi-byte sequence cut off at the end of the input rules that encoding out.
        if (canBeUTF8 && utf8LeftToRead > 0) {
            canBeUTF8 = false;
        }
        if (canBeShiftJIS && sjisLeftToRead > 0) {
            canBeShiftJIS = false;
        }
        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (utf8bom || utf8TwoBytesSequences + utf8ThreeBytesSequences + utf8FourBytesSequences > 0)) {
            return "UTF8";
        }

        // Shift_JIS if still possible and the platform default is Japanese
        // or there were runs of three or more katakana or double-byte characters
        if (canBeShiftJIS && (isSjisLocale || maxConsecutiveKatakana >= 3 || maxConsecutiveKanji >= 3 )) {
            return "SJIS";
        }

        // Distinguishing Shift_JIS and ISO-8859-1 can be a little tough for
        // short words.
        // The crude heuristic is:
        // - If the only katakana seen were a single run of two
        // - OR at least 10% of all bytes are 'upper' latin-1 symbols,
        // guess Shift_JIS
        if (canBeISO88591 && canBeShiftJIS) {
            // Example: 20 bytes containing 2 upper Latin-1 symbols gives 2 * 10 >= 20, so the
            // guess is "SJIS".
            return (maxConsecutiveKatakana == 2 && sjisKatakanaChars == 2) || latin2Count * 10 >= length ?
                    "SJIS" : "ISO8859_1";
        }

        if (canBeISO88591) {
            return "ISO8859_1";
        }
        if (canBeShiftJIS) {
            return "SJIS";
        }
        if (canBeUTF8) {
            return "UTF8";
        }

        // Otherwise, we take a wild guess
        return defaultCharset;
    }

}
