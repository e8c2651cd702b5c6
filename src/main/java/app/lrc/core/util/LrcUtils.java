/*
 * Static text helpers for lyric handling: cutting text at punctuation into width-limited lines,
 * finding where the first or last punctuation-delimited segment of a line lies, trimming or
 * deleting punctuation and symbols, formatting byte sizes and timestamps, and null/empty/blank
 * checks. The two wrapping methods split on a fixed set of ASCII and full-width separators and
 * break oversize pieces at spaces. They then walk the original text by accumulated piece length to
 * re-append the character that followed each piece. The segment finders build a regex alternation
 * from only the separators present in the line, and return the full length when nothing splits. No
 * method keeps state between calls.
 */
package app.lrc.core.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcUtils {
    /**
     * Returns the content cut at each separator and, for pieces longer than width, at the last
     * space inside each width-sized window, with every piece keeping the separator or space that
     * followed it. For width 5 and "ab cd efgh", the windows give "ab" and "cd", the remainder
     * "efgh" is added whole, and re-attachment yields "ab ", "cd ", "efgh". Content must be
     * non-empty, because its first character is read without a check.
     */
    public static List<String> wrapLines(String content, final int width) {
        Pattern separator = Pattern.compile("[.\u3001\uff0c\u3002\uff1b\uff1f\uff01,!" + "\\?]");

        String x = content.substring(0, 1);
        Matcher match = separator.matcher(x);

        // drop a leading punctuation mark
        if (match.find()) {
            // The mark is removed from content itself, not just from the pieces, so the character
            // offsets used by the re-attachment loop stay aligned with the split pieces.
            content = content.substring(1, content.length());
        }

        // Pieces exclude the separators; consecutive separators give empty pieces, and trailing
        // separators give none because split drops trailing empty strings.
        String[] array = content.split("[.\u3001\uff0c\u3002\uff1b\uff1f\uff01,!" + "\\?]");
        String s;
        List<String> lines = new ArrayList<String>();

        for (int i = 0; i < array.length; i++) {
            String lyric = array[i];

            if (lyric.length() > width) {
                // space is the current window of at most width characters starting at offset j in
                // the piece.
                String space = lyric.substring(0, 0 + width);

                int j = 0;
                for (; j < array[i].length(); ) {
                    int space_temp_index;

                    // Once the next full window would run past the piece, j is pushed beyond the
                    // end to leave the loop; the tail is added after the loop.
                    if ((j + width) > (array[i].length())) {
                        j = j + width;
                        continue;
                    }

                    space_temp_index = space.lastIndexOf(" ");
                    // Cut at the last space in the window, or take the whole window when it has
                    // none; the +1 below steps over the space the cut was made at.
                    s = space.substring(0, (space_temp_index >= 0) ? space_temp_index : width);
                    j += (s.length() + 1);
                    lines.add(s);

                    if ((j + width) > (array[i].length())) {
                        space = array[i].substring(Math.min(j, array[i].length()), array[i].length());
                        continue;
                    }

                    space = array[i].substring(j, j + width);
                }

                // space holds the unconsumed tail, so k is where it starts; in the "ab cd efgh"
                // example space is "efgh" and k is 6.
                int k = array[i].length() - space.length();

                // The tail is added only when something of the piece is left after the last cut.
                if (space.length() > 0) {
                    lines.add(array[i].substring(k, array[i].length()));
                } else if (j == array[i].length()) {
                    // The last cut's + 1 stepped over the piece's final character instead of the
                    // separator after it, so that character goes back on the last line.
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + array[i].charAt(j - 1));
                }
            } else {
                lines.add(lyric);
            }
        }

        List<String> lines_n = new ArrayList<String>();
        int index = 0;

        // re-attach the separator that followed each piece
        for (int i = 0; i < lines.size(); i++) {
            // index tracks the offset in content just after the current piece, so charAt(index) is
            // the separator or space that ended it.
            index += lines.get(i).length();

            // Only the final piece ends exactly at the content end, and it gets nothing appended.
            if (index == content.length()) {
                lines_n.add(lines.get(i));
            }

            if (index < content.length()) {
                lines_n.add(lines.get(i) + content.charAt(index));
                index++;
            }
        }

        return lines_n;
    }

    /**
     * Splits content as wrapLines does, but without '.' as a separator and without dropping a
     * leading mark, and breaks long pieces at spaces. It then packs consecutive pieces back into
     * lines, each followed by its original separator. For max 10 and "abc,defg,hij" the lines are
     * "abc,defg," (9 characters) and "hij", because adding "hij" would give 9 + 3 + 1 = 13.
     */
    public static List<String> wrapText(String content, int max) {
        String[] arr = content.split("[\u3001\uff0c\u3002\uff1b\uff1f\uff01,!" + "\\?]");
        String s;
        List<String> list = new ArrayList<>();

        for (int i = 0; i < arr.length; i++) {
            String s1 = arr[i];

            if (s1.length() > max) {
                String space = s1.substring(0, 0 + max);

                int j = 0;
                for (; j < arr[i].length(); ) {
                    int space_temp_index;

                    if ((j + max) > (arr[i].length())) {
                        j = j + max;
                        continue;
                    }

                    space_temp_index = space.lastIndexOf(" ");
                    s = space.substring(0, (space_temp_index >= 0) ? space_temp_index : max);
                    j += (s.length() + 1);
                    list.add(s);

                    if ((j + max) > (arr[i].length())) {
                        space = arr[i].substring(Math.min(j, arr[i].length()), arr[i].length());
                    } else {
                        space = arr[i].substring(j, j + max);
                    }
                }

                int k = arr[i].length() - space.length();

                if (space.length() > 0) {
                    app.text.util.SegmentTools.processSegment(space);
                    list.add(arr[i].substring(k));
                } else if (j == arr[i].length()) {
                    list.set(list.size() - 1, list.get(list.size() - 1) + arr[i].charAt(j - 1));
                }
            } else {
                list.add(s1);
            }
        }

        String[] text = list.toArray(new String[list.size()]);

        StringBuilder line = new StringBuilder();
        List<String> newl = new ArrayList<>();

        int len = 0;

        for (int i = 0; i < text.length; i++) {
            // The + 1 reserves room for the separator appended after the piece; a piece that is
            // too long on its own still starts a fresh line by itself.
            if (line.length() + text[i].length() + 1 >= max) {
                // isEmpty also counts the text "null" as empty, so a line holding exactly that is
                // not flushed here.
                if (!(LrcUtils.isEmpty(line.toString()))) {
                    newl.add(line.toString());
                    line.delete(0, line.length());
                }
            }

            line.append(text[i]);
            len += text[i].length();

            // len mirrors the offset in content after the piece, so the separator at that offset
            // is copied back; only the final piece gets none.
            if (len < content.length()) {
                line.append(content.charAt(len));
                len++;
            }
        }

        // Flush the last partial line, which the loop never emits itself.
        if (line.length() > 0) {
            newl.add(line.toString());
        }

        return newl;
    }

    /**
     * Picks the largest 1024-based unit not above size and formats the quotient; 1536 gives "1.5
     * KB", 1048576 gives "1 MB", and 500 stays "500 B". Zero and negative sizes give "0 B".
     */
    public static String formatSize(long size) {
        long kb = 1024;        // 定义KB的计算常量
        long mb = (kb * 1024); // 定义MB的计算常量
        long gb = (mb * 1024); // 定义GB的计算常量
        long tb = (gb * 1024);

        if (size < 1) {
            return "0 B";
        }

        long divisor = 1;
        String unit = "B";

        if (size >= tb) {
            divisor = tb;
            unit = "TB";
        } else if (size >= gb) {
            divisor = gb;
            unit = "GB";
        } else if (size >= mb) {
            divisor = mb;
            unit = "MB";
        } else if (size >= kb) {
            divisor = kb;
            unit = "KB";
        }

        return formatSizeUnit(size, divisor, unit);
    }

    private static String formatSizeUnit(long value, long unit, String sizeUnit) {
        double result = value;

        if (unit>1) {
            result = result / unit;
        }

        // #.## rounds to at most two decimals and drops trailing zeros; the decimal separator
        // follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(result) + ' ' + sizeUnit;
    }

    /**
     * Returns the index where the text after the last separator begins, or the line length when no
     * listed separator occurs or splitting fails. For "ab,cd" the last piece is "cd", so 5 - 2 =
     * 3. Split drops the empty piece after a final "，", so the extra 1 steps back over that mark:
     * "ab，cd，" gives 6 - 2 - 1 = 3.
     */
    public static int trailingPartOffset(String line) {
        int offset = line.length();
        String[] tagArr = {",", "!", ":", ";", "，", "。", "！", "？", "：", "；", ")", "}", "]", "）", "\\["};
        String[] arr = tagArr;
        String tag = "";

        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];
            // Only separators present in the line join the alternation, so an empty tag means none
            // of them occurs.
            if (line.contains(str)) {
                if (tag.length() != 0) {
                    tag += "|";
                }
                tag += str.replace(")", "\\)");
            }
        }

        try {
            if (LrcUtils.isEmpty(tag)) {
                return offset;
            }

            // Any exception from compiling the joined tags or splitting lands in the catch below,
            // which returns the full length.
            arr = line.split(tag);

            // An empty array means the line consists only of separators.
            if (arr.length == 0) {
                return offset;
            }

            tag = arr[arr.length - 1];
            if (line.endsWith("，")) {
                offset = offset - tag.length() - 1;
            } else {
                offset = offset - tag.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
            offset = line.length();
        }

        return offset;
    }

    /**
     * Returns the length of the first segment including the single separator that ends it, or the
     * whole length when there is none. For example "ab,cd" gives 3, ",ab" gives 1 and "ab," gives
     * 3. For non-empty input the result is at least 1, which lets LrcWriter step through text
     * segment by segment.
     */
    public static int firstSegmentLength(String line) {
        int offset = line.length();
        String[] tagArr = {",", "!", ":", ";", "，", "。", "！", "？", "：", "；", "]"};

        String[] arr = tagArr;
        String tag = "";

        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];

            if (line.contains(str)) {
                if (tag.length() != 0) {
                    tag += "|";
                }

                tag = tag + str;
            }
        }

        try {
            if (tag.length() == 0) {
                return offset;
            }

            arr = line.split(tag);

            if (arr == null) {
                return offset;
            }

            if (arr.length == 0) {
                return offset;
            }

            // The + 1 counts the one-character separator after the first piece.
            offset = arr[0].length() + 1;
        } catch (Exception e) {
            offset = line.length();
        }

        return offset;
    }

    /**
     * <p>
     * Checks if a CharSequence is empty (""), null or the text "null".
     * </p>
     * <p>
     * <pre>
     * LrcUtils.isEmpty(null)      = true
     * LrcUtils.isEmpty("")        = true
     * LrcUtils.isEmpty("null")    = true
     * LrcUtils.isEmpty(" ")       = false
     * LrcUtils.isEmpty("bob")     = false
     * LrcUtils.isEmpty("  bob  ") = false
     * </pre>
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty, null or "null"
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0 || "null".equals(cs);
    }

    /**
     * Removes trailing marks from the set below but always keeps the first character. A lone mark
     * returns null, which the writers use to skip a line. "好，。" gives "好", "，。" keeps "，" because
     * index stops at 0, and "" returns "".
     */
    public static String stripTrailingPunctuation(String word) {
        String puncuationMark = ",!:;，。！？：；]";
        if (word.length() == 1) {
            if (puncuationMark.contains(word)) {
                return null;
            }
        }

        int index = (word.length() - 1);

        while (index > 0 && puncuationMark.contains("" + word.charAt(index))) {
            index--;
        }

        return word.substring(0, index + 1);
    }

    /**
     * Local time at minute precision as twelve digits, with year, month, day, hour and minute run
     * together.
     */
    public static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
//时间格式
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINESE);
        return formatter.format(date);
    }

    /**
     * Deletes a fixed list of ASCII and full-width symbols and newlines one replaceAll at a time,
     * except '/', which becomes a space. The patterns are regexes, which is why characters such as
     * '.', '*' or '(' appear escaped or in brackets. Any exception is swallowed and the line as
     * changed so far is returned, so null input comes back as null.
     */
    public static String stripSymbols(String line) {
        try {
            line = line.replaceAll("\n", "");
            line = line.replaceAll("｀", "");
            line = line.replaceAll("～", "");
            line = line.replaceAll("！", "");
            line = line.replaceAll("@", "");
            line = line.replaceAll("＃", "");
            line = line.replaceAll("¥", "");
            line = line.replaceAll("％", "");
            line = line.replaceAll("……", "");
            line = line.replaceAll("&", "");
            line = line.replaceAll("＊", "");
            line = line.replaceAll("（", "");
            line = line.replaceAll("）", "");
            line = line.replaceAll("＋", "");
            line = line.replaceAll("—", "");
            line = line.replaceAll("[：]", "");
            line = line.replaceAll("？", "");
            line = line.replace('/', ' ');
            line = line.replaceAll("｜", "");
            line = line.replaceAll("\\.", "");
            line = line.replaceAll("[《]", "");
            line = line.replaceAll("[》]", "");
            line = line.replaceAll("[；]", "");
            line = line.replaceAll("[。]", "");
            line = line.replaceAll("'", "");
            line = line.replaceAll("~", "");
            line = line.replaceAll("!", "");
            line = line.replaceAll("@", "");
            line = line.replaceAll("#", "");
            line = line.replaceAll("\\$", "");
            line = line.replaceAll("%", "");
            line = line.replaceAll("&", "");
            line = line.replaceAll("\\^", "");
            line = line.replaceAll("[:]", "");
            line = line.replaceAll("[?]", "");
            line = line.replaceAll("[*]", "");
            line = line.replaceAll("[(]", "");
            line = line.replaceAll("[)]", "");
            line = line.replaceAll("[-]", "");
            line = line.replaceAll("[+]", "");
            line = line.replaceAll("[|]", "");
            line = line.replaceAll("[<]", "");
            line = line.replaceAll("[>]", "");
            line = line.replaceAll("[;]", "");
        } catch (Exception e) {
        }

        return line;
    }

    /**
     * Replaces line breaks, U+00A0 and U+3000 with ASCII spaces; any exception is swallowed and
     * the input is returned.
     */
    public static String normalizeWhitespace(String line) {
        try {
            line = line.replaceAll("\r\n", " ");
            line = line.replaceAll("\n", " ");
            line = line.replaceAll("\u00A0", " ");
            line = line.replaceAll("\u3000", " ");

            return line;
        } catch (Exception e) {
        }

        return line;
    }

    /**
     * <p>
     * Checks if a CharSequence is not empty (""), not null and not the text "null".
     * </p>
     * <p>
     * <pre>
     * LrcUtils.isNotEmpty(null)      = false
     * LrcUtils.isNotEmpty("")        = false
     * LrcUtils.isNotEmpty(" ")       = true
     * LrcUtils.isNotEmpty("bob")     = true
     * LrcUtils.isNotEmpty("  bob  ") = true
     * </pre>
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is not empty and not null
     */
    public static boolean isNotEmpty(final CharSequence cs) {
        // Because it negates isEmpty, this returns false for the text "null" and true for
        // whitespace-only text, unlike isNotBlank.
        return !isEmpty(cs);
    }

    /**
     * <p>
     * Checks if a CharSequence is whitespace, empty ("") or null.
     * </p>
     * <p>
     * <pre>
     * LrcUtils.isBlank(null)      = true
     * LrcUtils.isBlank("")        = true
     * LrcUtils.isBlank(" ")       = true
     * LrcUtils.isBlank("bob")     = false
     * LrcUtils.isBlank("  bob  ") = false
     * </pre>
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is null, empty or whitespace
     */
    public static boolean isBlank(final CharSequence cs) {
        int strLen;

        // Unlike isEmpty, the text "null" counts as not blank here.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }

        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * <p>
     * Checks if a CharSequence is not empty (""), not null and not whitespace only.
     * </p>
     * <p>
     * <pre>
     * LrcUtils.isNotBlank(null)      = false
     * LrcUtils.isNotBlank("")        = false
     * LrcUtils.isNotBlank(" ")       = false
     * LrcUtils.isNotBlank("bob")     = true
     * LrcUtils.isNotBlank("  bob  ") = true
     * </pre>
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is
     * not empty and not null and not whitespace
     */
    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }
}
