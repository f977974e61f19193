package app.webbridge2;

/**
 * Pads a dotted version (up to four parts, as an IPv4 address) so that String.compareTo orders
 * versions.
 */
public class VersionFormatter {

    /**
     * Trims the text (NULs of a read buffer, newlines), then gives four dot parts, each
     * zero-padded to three digits: "1.2.10" becomes "001.002.010.000".
     */
    public static String padVersion(String text) {
        String[] parts = text.trim().split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            String part = i < parts.length ? parts[i].trim() : "";
            if (part.length() == 0)
                part = "0";
            while (part.length() < 3)
                part = "0" + part;
            if (i > 0)
                sb.append('.');
            sb.append(part);
        }
        return sb.toString();
    }
}
