/*
 * Handles six-digit numeric codes. generate draws from 000000 to 999999 with SecureRandom and
 * formats in Locale.ROOT so the digits stay ASCII whatever the default locale is. normalize is the
 * shared first step for the rest: it strips separators and directional marks, folds Arabic-Indic
 * and Persian digits to ASCII, and drops anything else. Comparison, parsing, display and
 * conversion to other digit sets all work on that normalized text. selfCheck runs the cases under
 * an ar-EG default and returns null when all pass, or otherwise a short label.
 */
package tech.zalneno.share;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

final class Codes {

    private static final SecureRandom RND = new SecureRandom();

    public Codes() {
        super();
    }

    public static String generate() {
        // nextInt(1000000) yields 0 to 999999, and %06d zero-pads it, so 42 becomes "000042".
        return String.format(Locale.ROOT, "%06d", RND.nextInt(1000000));
    }

    public static String asciiInt(int v) {
        return Integer.toString(v);
    }

    public static String asciiLong(long v) {
        return Long.toString(v);
    }

    public static String hexByte(int v) {
        // Masking keeps only the low byte, so -1 gives "ff" and 256 gives "00".
        return String.format(Locale.ROOT, "%02x", v & 0xff);
    }

    /**
     * This accepts only ASCII digits and exactly six of them; Arabic-Indic digits fail here unless
     * they were normalized first.
     */
    public static boolean isAscii6(String s) {
        if (s == null || s.length() != 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static String normalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // Skipped are space, hyphen, tab, CR, LF, no-break space, the left-to-right,
            // right-to-left and Arabic letter marks, and the embedding and override controls from
            // U+202A to U+202E.
            if (c == ' '
                    || c == '-'
                    || c == '\t'
                    || c == '\n'
                    || c == '\r'
                    || c == 0x00A0
                    || c == 0x200E
                    || c == 0x200F
                    || c == 0x061C
                    || c == 0x202A
                    || c == 0x202B
                    || c == 0x202C
                    || c == 0x202D
                    || c == 0x202E) {
                continue;
            }

            if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c >= 0x0660 && c <= 0x0669) {
                sb.append((char) ('0' + (c - 0x0660)));
            } else if (c >= 0x06F0 && c <= 0x06F9) {
                sb.append((char) ('0' + (c - 0x06F0)));
            }
        }
        return sb.toString();
    }

    public static boolean equal(String a, String b) {
        String na = normalize(a);
        String nb = normalize(b);

        byte[] pa = pad6(na);
        byte[] pb = pad6(nb);

        // A length other than six marks a mismatch up front, so two equal five-digit codes still
        // compare unequal. The loop always runs six steps and ORs every byte difference, with no
        // early exit.
        int diff = na.length() == 6 ? 0 : 1;
        diff |= nb.length() == 6 ? 0 : 1;

        for (int i = 0; i < 6; i++) {
            diff |= (pa[i] ^ pb[i]) & 0xFF;
        }

        return diff == 0;
    }

    /**
     * Normalized text holds only ASCII digits, so each char is one byte. Shorter input is padded
     * with zero bytes and longer input is cut at six.
     */
    private static byte[] pad6(String a) {
        byte[] o = new byte[6];
        byte[] b = a.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, o, 0, Math.min(6, b.length));
        return o;
    }

    public static int parseInt(String s, int d) {
        // Because normalize strips hyphens and other non-digits, "-5" parses as 5 and "12-34" as
        // 1234. Empty or overflowing input, such as eleven nines, returns d.
        String n = normalize(s);
        if (n.isEmpty()) {
            return d;
        }

        try {
            return Integer.parseInt(n);
        } catch (Exception e) {
            return d;
        }
    }

    public static long parseLong(String s, long d) {
        String n = normalize(s);
        if (n.isEmpty()) {
            return d;
        }

        try {
            return Long.parseLong(n);
        } catch (Exception e) {
            return d;
        }
    }

    public static String toArabicIndic(String s) {
        String t = normalize(s);
        StringBuilder sb = new StringBuilder(t.length());

        for (int i = 0; i < t.length(); i++) {
            // This relies on normalize leaving only '0' to '9', so each digit maps to its offset
            // in the target block; "12 3" becomes "١٢٣".
            sb.append((char) (0x0660 + (t.charAt(i) - '0')));
        }
        return sb.toString();
    }

    public static String toPersian(String s) {
        String t = normalize(s);
        StringBuilder sb = new StringBuilder(t.length());

        for (int i = 0; i < t.length(); i++) {
            sb.append((char) (0x06F0 + (t.charAt(i) - '0')));
        }
        return sb.toString();
    }

    public static String display(String s) {
        String t = normalize(s);
        // "123456" is shown as "123 456"; normalized text of any other length is returned without
        // a space.
        if (t.length() == 6) {
            return t.substring(0, 3) + " " + t.substring(3);
        }
        return t;
    }

    public static String selfCheck() {
        // The default locale is process-wide, so the finally block puts the saved one back on
        // every path, including exceptions.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar", "EG"));

            String code = generate();
            if (!isAscii6(code)) {
                return "generate not ASCII under ar-EG: " + code;
            }

            // This confirms that ROOT formatting stays ASCII even while the default is ar-EG.
            String root = String.format(Locale.ROOT, "%06d", 123456);
            if (!"123456".equals(root)) {
                return "ROOT format failed";
            }

            if (!"123456".equals(normalize("١٢٣٤٥٦"))) {
                return "Arabic-Indic";
            }

            if (!"123456".equals(normalize("۱۲۳۴۵۶"))) {
                return "Persian";
            }

            if (!"123456".equals(normalize("\u200F12 34-56\u200E"))) {
                return "marks/spaces";
            }

            if (!"123456".equals(normalize("١٢ 34\u0665٦"))) {
                return "mixed";
            }

            if (!equal("١٢٣٤٥٦", "123456")) {
                return "equal Arabic vs ASCII";
            }

            if (!equal("\u200F۱۲۳-۴۵۶", "123456")) {
                return "equal Persian+marks";
            }

            if (equal("123457", "123456")) {
                return "equal false positive";
            }

            // Short codes must never match, even against themselves.
            if (equal("12345", "12345")) {
                return "short accepted";
            }

            if (equal("000000", "123456")) {
                return "zero vs other";
            }

            return null;
        } catch (Exception e) {
            return e.toString();
        } finally {
            Locale.setDefault(saved);
        }
    }
}
