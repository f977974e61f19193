/*
 * Lookup table of localized dialog strings: each method takes a language code and returns the
 * English, Simplified Chinese or Traditional Chinese text for one message.
 */
package app.webbridge;

/**
 * Static message table for dialog text.
 *
 * Language codes:  1 = English,  3 = Simplified Chinese (简体),  any other = Traditional Chinese (繁體)
 */
public final class DialogMessages {

    // ── OK button ─────────────────────────────────────────────────────────────

    public static String okLabel(int lang) {
        // Only 1 and 3 are matched exactly. Every other value, including 0 and negatives, falls to
        // the Traditional Chinese default, as in the other methods here.
        switch (lang) {
            case 1: return "OK";
            case 3: return "确认";
            default: return "確定";
        }
    }

    // ── Action interrupted ─────────────────────────────────────────────────────

    public static String actionInterruptedMessage(int lang) {
        switch (lang) {
            case 1: return "Action interrupted.";
            case 3: return "行动中断。";
            default: return "行動中斷。";
        }
    }

    // ── Connection failure ─────────────────────────────────────────────────────

    public static String connectionFailureMessage(int lang) {
        switch (lang) {
            case 1: return "Internet connection failure.";
            case 3: return "联机失败。";
            default: return "連線失敗。";
        }
    }

    // ── Download error ─────────────────────────────────────────────────────────

    public static String downloadErrorMessage(int lang) {
        switch (lang) {
            // The English text alone names the write failure in parentheses; the two Chinese
            // versions do the same in full-width brackets.
            case 1: return "An error occurred while downloading file. (Disk write failed)";
            case 3: return "下载档案时发生错误。（写入错误）";
            default: return "下載檔案時發生錯誤。（寫入錯誤）";
        }
    }
}
