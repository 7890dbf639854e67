/*
 * Derives a download file name from a Content-Disposition header, the download URL and a MIME
 * type. getFileName first asks parseContentDisposition, which matches one regex and decodes either
 * the extended filename* value through decodePercent or the plain filename through urlDecode. When
 * that yields nothing, the last URL path segment is used, and after that the literal "download". A
 * missing extension is then added from the MIME type. detectAndDecode and hasReplacementChar are
 * separate helpers for names whose bytes were read with the wrong charset.
 */
package app.shared;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentDispositionParser {
    /**
     * Matches either one percent escape or one literal character from the class; decodePercent
     * silently drops any text that matches neither, such as spaces, quotes or semicolons.
     */
    private static final Pattern encodedCharPattern = Pattern.compile("%[0-9a-f]{2}|[0-9a-z!#$&+-.^_`|~]", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the whole filename value, either quoted with its quotes or unquoted up to the
     * next ';'. Group 2 is the text inside the quotes. Group 3 is the filename* charset, which
     * only accepts utf-8 or iso-8859-1. Group 4 is the encoded filename* value up to the first
     * whitespace. The language tag between the apostrophes is ignored, and filename* is only
     * recognised when it follows a plain filename parameter.
     */
    private static final Pattern dispositionPattern = Pattern.compile(
            "(?:attachment|inline)\\s*;\\s*filename\\s*=\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^;]*)\\s*(?:"
                    + ";\\s*filename\\*\\s*=\\s*"
                    + "(utf-8|iso-8859-1)"
                    + "'"
                    + "[^']*"
                    + "'"
                    + "(\\S*)"
                    + ")?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Turns each escape into its raw byte and each literal into its own byte, then decodes the
     * whole buffer at once. For example, "na%C3%AFve.txt" in utf-8 becomes the bytes of "na", then
     * 0xC3 and 0xAF, then "ve.txt", which decode to "naïve.txt".
     */
    private static String decodePercent(String s, String encoding) throws UnsupportedEncodingException {
        Matcher matcher = encodedCharPattern.matcher(s);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (matcher.find()) {
            String charStr = matcher.group();
            if (charStr.startsWith("%")) {
                // The pattern guarantees exactly two hex digits, so parseInt cannot throw, and the
                // value always fits in one byte (0 to 255).
                int hex = Integer.parseInt(charStr.substring(1), 16);
                output.write(hex);
            } else {
                output.write(charStr.charAt(0));
            }
        }
        // Decoding all bytes together is what lets a multi-byte character that is split across
        // several escapes come out as one character.
        return output.toString(encoding);
    }

    /**
     * The name is chosen in this order: header, then URL, then "download". A MIME-based extension
     * is appended only when the chosen name has no dot.
     */
    public static String getFileName(String surl, String contentDisposition, String mineType) {
        String fileName = null;
        if (contentDisposition != null && !contentDisposition.isEmpty()) {
            fileName = parseContentDisposition(contentDisposition);

            if (fileName != null && !fileName.isEmpty()) {
                // Keeps only the text after the last '/', so "dir/a.txt" becomes "a.txt". A name
                // without '/' gives index 0 and stays unchanged.
                int index = fileName.lastIndexOf('/') + 1;
                if (index > 0) {
                    fileName = fileName.substring(index);
                }
            } else {
                // An empty parse result is treated the same as a missing one, so the URL fallback
                // still runs.
                fileName = null;
            }
        }

        if (fileName == null) {

            String end = surl;
            // The URL is cut at its first ';' only when that character is not at position 0.
            final int separator = end.indexOf(';');
            if (separator > 0) {
                end = end.substring(0, separator);
            }
            // Decoding happens before splitting, so an encoded slash also becomes a segment
            // boundary.
            end = Uri.decode(end);

            if (end != null) {
                // The fragment is removed before the query. Each is cut only when its marker is
                // past index 0.
                int startQuery = end.indexOf('#');
                if (startQuery > 0) {
                    end = end.substring(0, startQuery);
                }
                startQuery = end.indexOf('?');
                if (startQuery > 0) {
                    end = end.substring(0, startQuery);
                }

                // A URL ending in '/', or one with no '/' at all, leaves fileName null, so the
                // "download" default applies.
                if (!end.endsWith("/")) {

                    int pos = end.lastIndexOf('/') + 1;
                    if (pos > 0) {
                        fileName = end.substring(pos);
                        // Script extensions are stripped only when a MIME type is known, so the
                        // later step can add a real one. For example, "get.php" with
                        // "application/pdf" becomes "get" and then "get.pdf".
                        if (mineType != null && !mineType.isEmpty()) {
                            if (fileName.endsWith(".php") || fileName.endsWith(".jsp") || fileName.endsWith(".asp") || fileName.endsWith(".cgi")) {
                                fileName = fileName.substring(0, fileName.length() - 4);
                            } else if (fileName.endsWith(".html")) {
                                fileName = fileName.substring(0, fileName.length() - 5);
                            }
                        }
                    }
                }
            }
        }

        if (fileName == null) {
            fileName = "download";
        }
        if (mineType != null && fileName.indexOf('.') < 0) {
            // The MIME type is lowercased before the MimeTypeMap lookup and the prefix checks, so
            // "Image/PNG" is handled like "image/png".
            String mineType_lower_case = mineType.toLowerCase();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mineType_lower_case);

            if (extension != null) {
                fileName = fileName + "." + extension;
            } else if (mineType_lower_case.startsWith("image/")) {
                fileName = fileName + "." + mineType_lower_case.substring(6);
            } else if (mineType_lower_case.equals("application/json")) {
                fileName = fileName + ".json";
            }
        }
        return fileName;
    }

    public static boolean hasReplacementChar(String name) {
        // U+FFFD is the replacement character that decoders insert for bytes they cannot map, so
        // its presence marks a name that came out of a failed decode.
        return name != null && name.contains("\uFFFD");
    }

    /**
     * filename* takes precedence over the quoted filename, which takes precedence over the
     * unquoted one. Group 1 is non-null whenever the regex matched, so a match returns at least an
     * empty string.
     */
    private static String parseContentDisposition(
            String contentDisposition) {
        try {
            Matcher m = dispositionPattern.matcher(contentDisposition);
            if (m.find()) {
                String encodedName = m.group(4);
                String encoding = m.group(3);
                if (encodedName != null) {
                    return decodePercent(encodedName, encoding);
                }
                String withQuotes = m.group(2);
                if (withQuotes != null) {
                    // Backslash escapes are removed before URL decoding, so a quoted a\"b becomes
                    // a"b.
                    return urlDecode(withQuotes.replaceAll("\\\\(.)", "$1"));
                }
                String withoutQuotes = m.group(1);
                if (withoutQuotes != null) {
                    return urlDecode(withoutQuotes);
                }
            } else if (contentDisposition.contains("filename*=") && !contentDisposition.contains("filename=")) {
                String newDisposition = contentDisposition.replace("filename*=", "filename=\"bin\"; filename*=");
                return parseContentDisposition(newDisposition);
            } else if (contentDisposition.contains("filename*=") && contentDisposition.contains("filename=")) {
                String newDisposition = GeneralUtils.substringBefore(contentDisposition, "filename=");
                return parseContentDisposition(newDisposition);
            }
        } catch (IllegalStateException | UnsupportedEncodingException ex) {

        }
        return null;
    }

    /**
     * Turns the characters back into ISO-8859-1 bytes, which undoes an earlier Latin-1 decoding;
     * characters above U+00FF become '?'. The universalchardet detector then guesses the real
     * charset from those bytes. The input is returned unchanged when no charset is detected or any
     * step throws.
     */
    public static String detectAndDecode(String filename) {
        try {
            byte[] bytes = filename.getBytes(StandardCharsets.ISO_8859_1);
            org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
            detector.handleData(bytes, 0, bytes.length);
            detector.dataEnd();
            String detectedCharset = detector.getDetectedCharset();
            detector.reset();
            if (detectedCharset != null)
                filename = new String(bytes, detectedCharset);
        } catch (Exception ignored) {
        }
        return filename;
    }

    /**
     * URLDecoder also turns '+' into a space. When decoding throws, for example on a malformed
     * escape, the undecoded text is returned.
     */
    private static String urlDecode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception ignored) {
        }
        return s;
    }
}
