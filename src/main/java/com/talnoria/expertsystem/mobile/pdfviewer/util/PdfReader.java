/*
 * Finds the pages of a PDF that contain a keyword by reading the whole file into memory as one
 * Latin-1 string and recording where each object's number-and-generation header ends. The page
 * objects come from the page tree under the last /Root catalog, or from the page objects in file
 * order when that tree yields nothing. Each page's content streams are located, inflated when
 * flagged, and scanned for shown strings, giving one normalised text per page. setDocument only
 * records the file; the first later search parses it, and the static cache is reused until a
 * different file is set.
 */
package com.talnoria.expertsystem.mobile.pdfviewer.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Finds the pages of the document shown by {@link com.talnoria.expertsystem.mobile.pdfviewer.PDFView}
 * that contain a keyword. Text is taken from the page content streams (plain or FlateDecode):
 * the strings shown by the Tj, ', " and TJ operators. Fonts with a custom encoding are read as
 * Latin-1, which covers documents written with the standard fonts.
 */
public class PdfReader {
    private static final String TAG = "PdfReader";
    /** TJ adjustments at or below this (thousandths of an em) are read as a word gap. */
    private static final int TJ_SPACE_THRESHOLD = -200;

    /**
     * Only the object number is captured, so objects are keyed by number alone and the generation
     * number is ignored.
     */
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");
    /**
     * When group 2 is present, the length is an indirect reference and group 1 is the number of
     * the object that holds it.
     */
    private static final Pattern LENGTH = Pattern.compile("/Length\\s+(\\d+)(\\s+\\d+\\s+R)?");

    /** The document last loaded by a PDFView; its page texts are read on the first search. */
    private static File sDocument;
    /**
     * sPageTexts belongs to sParsedDocument and is rebuilt whenever sDocument no longer equals it.
     */
    private static File sParsedDocument;
    private static List<String> sPageTexts;

    private byte[] mBytes;
    private String mText;
    /**
     * Maps an object number to the text offset just past its "obj" keyword; every lookup by body
     * and streamData starts there.
     */
    private final Map<Integer, Integer> mObjects = new HashMap<Integer, Integer>();

    /** Called by PDFView when it loads a document. */
    public static synchronized void setDocument(File file) {
        sDocument = file;
    }

    /**
     * Returns one entry per page holding the keyword (case-insensitive), in page order:
     * {page counted from 1, number of hits on the page, selected flag}. The first entry is
     * selected. An empty list when nothing matches or no document is loaded.
     */
    public List<int[]> getPageByKeyword(String keyword) {
        List<int[]> result = new ArrayList<int[]>();
        List<String> pages = getPageTexts();
        // Whitespace runs collapse to one space, as in the stored page texts, so a keyword
        // spanning a line break in the PDF can still match.
        String key = keyword.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        // An empty key must stop here: indexOf("") matches at every index and would never advance
        // the loop below.
        if (pages == null || key.length() == 0) {
            return result;
        }
        for (int i = 0; i < pages.size(); i++) {
            String text = pages.get(i).toLowerCase(Locale.ROOT);
            int count = 0;
            // Hits are counted without overlap: "aa" in "aaaa" is found at 0 and then searched for
            // from 2, giving 2 rather than 3.
            int from = text.indexOf(key);
            while (from >= 0) {
                count++;
                from = text.indexOf(key, from + key.length());
            }
            if (count > 0) {
                result.add(new int[]{i + 1, count, result.isEmpty() ? 1 : 0});
            }
        }
        return result;
    }

    /**
     * The parse runs under the class lock, so concurrent searches wait for one parse rather than
     * each reading the file.
     */
    private static synchronized List<String> getPageTexts() {
        if (sDocument == null) {
            return null;
        }
        if (sPageTexts == null || !sDocument.equals(sParsedDocument)) {
            try {
                sPageTexts = new PdfReader().readPages(readFile(sDocument));
                sParsedDocument = sDocument;
            } catch (IOException e) {
                // After a failed read the cache and sParsedDocument are left as they were, so the
                // next search tries again.
                Log.e(TAG, "cannot read " + sDocument, e);
                return null;
            }
        }
        return sPageTexts;
    }

    /**
     * The whole file is held in memory, since object offsets are resolved against one array.
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Text of each page, in page order. */
    private List<String> readPages(byte[] pdf) {
        mBytes = pdf;
        // One char per byte, so string offsets are byte offsets.
        mText = new String(pdf, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(mText);
        while (m.find()) {
            // A later definition of the same object (an incremental update) replaces the earlier.
            mObjects.put(Integer.parseInt(m.group(1)), m.end());
        }
        List<Integer> pageObjects = new ArrayList<Integer>();
        Matcher root = ROOT.matcher(mText);
        Integer catalog = null;
        // The loop keeps the last /Root found, so a trailer appended later in the file takes
        // precedence over an earlier one.
        while (root.find()) {
            catalog = Integer.parseInt(root.group(1));
        }
        if (catalog != null) {
            Matcher pages = PAGES.matcher(body(catalog));
            if (pages.find()) {
                collectPages(Integer.parseInt(pages.group(1)), pageObjects, 0);
            }
        }
        if (pageObjects.isEmpty()) {
            // No usable page tree: take the page objects in file order.
            List<int[]> found = new ArrayList<int[]>();
            // HashMap iteration order is arbitrary, so offsets are stored with each page and
            // sorted to restore file order.
            for (Map.Entry<Integer, Integer> e : mObjects.entrySet()) {
                if (TYPE_PAGE.matcher(body(e.getKey())).find()) {
                    found.add(new int[]{e.getValue(), e.getKey()});
                }
            }
            java.util.Collections.sort(found, new java.util.Comparator<int[]>() {
                @Override
                public int compare(int[] a, int[] b) {
                    return a[0] - b[0];
                }
            });
            for (int[] f : found) {
                pageObjects.add(f[1]);
            }
        }
        List<String> texts = new ArrayList<String>();
        // Every page adds one entry, even with no text, so list index i is always page i + 1 in
        // this order.
        for (int page : pageObjects) {
            StringBuilder text = new StringBuilder();
            Matcher contents = CONTENTS.matcher(body(page));
            if (contents.find()) {
                String value = contents.group(1);
                if (!value.startsWith("[")) {
                    // A single stream, or an object that holds the array of streams.
                    int ref = firstRef(value);
                    String target = body(ref).trim();
                    value = target.startsWith("[") ? target : value;
                }
                Matcher refs = REF.matcher(value);
                while (refs.find()) {
                    byte[] data = streamData(Integer.parseInt(refs.group(1)));
                    if (data != null) {
                        // A space between streams stops the last word of one stream from merging
                        // with the first word of the next.
                        text.append(extractText(new String(data, StandardCharsets.ISO_8859_1))).append(' ');
                    }
                }
            }
            texts.add(text.toString().replaceAll("\\s+", " ").trim());
        }
        return texts;
    }

    private void collectPages(int node, List<Integer> out, int depth) {
        // The depth limit stops the recursion when /Kids references form a cycle.
        if (depth > 32) {
            return;
        }
        String body = body(node);
        Matcher kids = KIDS.matcher(body);
        if (kids.find()) {
            Matcher refs = REF.matcher(kids.group(1));
            while (refs.find()) {
                collectPages(Integer.parseInt(refs.group(1)), out, depth + 1);
            }
        } else if (TYPE_PAGE.matcher(body).find()) {
            out.add(node);
        }
    }

    private static int firstRef(String s) {
        Matcher m = REF.matcher(s);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** The object's text up to "stream" or "endobj"; empty for an unknown object. */
    private String body(int number) {
        Integer start = mObjects.get(number);
        if (start == null) {
            return "";
        }
        int end = mText.indexOf("endobj", start);
        int stream = mText.indexOf("stream", start);
        // The body ends at whichever of "stream" or "endobj" comes first, or at the end of the
        // file if neither follows.
        if (stream >= 0 && (end < 0 || stream < end)) {
            end = stream;
        }
        return mText.substring(start, end < 0 ? mText.length() : end);
    }

    /** The decoded data of a stream object, or null if the object holds no stream. */
    private byte[] streamData(int number) {
        Integer start = mObjects.get(number);
        if (start == null) {
            return null;
        }
        int keyword = mText.indexOf("stream", start);
        int end = mText.indexOf("endobj", start);
        // An "endobj" before any "stream" means this object has no stream data.
        if (keyword < 0 || (end >= 0 && end < keyword)) {
            return null;
        }
        String dict = mText.substring(start, keyword);
        int dataStart = keyword + "stream".length();
        // The line end after the keyword is CRLF or LF, and either is skipped so the data starts
        // at its first byte.
        if (dataStart < mText.length() && mText.charAt(dataStart) == '\r') {
            dataStart++;
        }
        if (dataStart < mText.length() && mText.charAt(dataStart) == '\n') {
            dataStart++;
        }
        int length = -1;
        Matcher m = LENGTH.matcher(dict);
        if (m.find()) {
            if (m.group(2) == null) {
                length = Integer.parseInt(m.group(1));
            } else {
                try {
                    // For "/Length 15 0 R", object 15's body, say " 842 ", trims to 842; a body
                    // that is not a number leaves -1 and the endstream search.
                    length = Integer.parseInt(body(Integer.parseInt(m.group(1))).trim());
                } catch (NumberFormatException e) {
                    length = -1;
                }
            }
        }
        int dataEnd = length >= 0 ? dataStart + length : mText.indexOf("endstream", dataStart);
        // A declared length that runs past the end of the file is replaced by a search for
        // "endstream".
        if (dataEnd < dataStart || dataEnd > mBytes.length) {
            dataEnd = mText.indexOf("endstream", dataStart);
        }
        if (dataEnd < 0) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(mBytes, dataStart, dataEnd);
        // Only FlateDecode is decoded; data with any other filter is returned as stored.
        if (dict.contains("/FlateDecode")) {
            data = inflate(data);
        }
        return data;
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The initial capacity is a guess at the expanded size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while input or a dictionary is needed means a truncated stream, and
                // without this break the loop would never finish.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Whatever was inflated before the damage is kept.
            Log.w(TAG, "bad FlateDecode stream", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Collects the strings shown by the text operators of a content stream. Line moves and the
     * end of a text object add a space.
     */
    private static String extractText(String content) {
        StringBuilder out = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        boolean inArray = false;
        int i = 0;
        int n = content.length();
        while (i < n) {
            char c = content.charAt(i);
            if (c == '(') {
                i = readLiteral(content, i + 1, pending);
            } else if (c == '<') {
                // "<<" opens a dictionary, not a hex string; its closing ">>" is skipped one '>'
                // at a time below.
                if (i + 1 < n && content.charAt(i + 1) == '<') {
                    i += 2;
                } else {
                    // A hex string without its closing '>' ends the scan.
                    int close = content.indexOf('>', i);
                    if (close < 0) {
                        break;
                    }
                    appendHex(content.substring(i + 1, close), pending);
                    i = close + 1;
                }
            } else if (c == '>') {
                i++;
            } else if (c == '[') {
                inArray = true;
                i++;
            } else if (c == ']') {
                inArray = false;
                i++;
            } else if (c == '%') {
                while (i < n && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
                    i++;
                }
            } else if (Character.isWhitespace(c) || c == '{' || c == '}' || c == ')') {
                i++;
            } else {
                int start = i;
                // '/' is itself a delimiter, so it is stepped over first or the token would be
                // empty and i would not advance. Every delimiter has its own branch, so each pass
                // moves i forward.
                if (c == '/') {
                    i++;
                }
                while (i < n && !isDelimiter(content.charAt(i))) {
                    i++;
                }
                String token = content.substring(start, i);
                if (token.equals("Tj") || token.equals("TJ") || token.equals("'") || token.equals("\"")) {
                    // These two operators start a new line before showing the string, hence the
                    // leading space.
                    if (token.equals("'") || token.equals("\"")) {
                        out.append(' ');
                    }
                    out.append(pending);
                    pending.setLength(0);
                } else if (token.equals("Td") || token.equals("TD") || token.equals("T*")
                        || token.equals("Tm") || token.equals("ET")) {
                    out.append(' ');
                    pending.setLength(0);
                } else if (token.equals("BI")) {
                    // Inline image data is binary: skip to its end.
                    int ei = content.indexOf("EI", i);
                    i = ei < 0 ? n : ei + 2;
                    pending.setLength(0);
                } else if (inArray && isNumber(token)) {
                    // With the threshold at -200, "[(Hello) -250 (World)] TJ" gives "Hello World",
                    // while -100 gives "HelloWorld".
                    if (Float.parseFloat(token) <= TJ_SPACE_THRESHOLD) {
                        pending.append(' ');
                    }
                } else if (!isNumber(token) && !token.startsWith("/")) {
                    // Strings given to any other operator are not shown text.
                    pending.setLength(0);
                }
            }
        }
        return out.toString();
    }

    private static boolean isDelimiter(char c) {
        return Character.isWhitespace(c) || "()<>[]{}/%".indexOf(c) >= 0;
    }

    private static boolean isNumber(String token) {
        // Accepts forms such as "12", "12.", ".5" and "-3.25", but no exponent.
        return token.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** Reads a literal string that starts after its "(", returns the index after its ")". */
    private static int readLiteral(String s, int i, StringBuilder out) {
        // Unescaped parentheses may nest inside a literal, so only the ")" that brings depth to
        // zero ends it.
        int depth = 1;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i++);
            if (c == '\\' && i < n) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    // A backslash before a line end continues the string onto the next line and
                    // adds nothing.
                    case '\r':
                        if (i < n && s.charAt(i) == '\n') {
                            i++;
                        }
                        break;
                    case '\n':
                        break;
                    default:
                        // Up to three octal digits form one byte: "\101" is 65, and "\777" is 511,
                        // masked to 255.
                        if (e >= '0' && e <= '7') {
                            int value = e - '0';
                            for (int k = 0; k < 2 && i < n && s.charAt(i) >= '0' && s.charAt(i) <= '7'; k++) {
                                value = value * 8 + (s.charAt(i++) - '0');
                            }
                            out.append((char) (value & 0xff));
                        } else {
                            // Any other escaped character stands for itself, so "\(" adds "("
                            // without changing depth.
                            out.append(e);
                        }
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')') {
                if (--depth == 0) {
                    return i;
                }
                out.append(c);
            } else {
                out.append(c);
            }
        }
        // An unterminated literal runs to the end of the content, returning its length.
        return i;
    }

    private static void appendHex(String hex, StringBuilder out) {
        // Characters other than hex digits, such as whitespace, are dropped, and an odd count is
        // padded with 0: "414" becomes "4140", giving 0x41 and 0x40.
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (digits.length() % 2 == 1) {
            digits += "0";
        }
        for (int k = 0; k < digits.length(); k += 2) {
            out.append((char) Integer.parseInt(digits.substring(k, k + 2), 16));
        }
    }
}
