/*
 * Loads the whole resource into memory, decodes it as UTF-8, then scans it line by line and keeps
 * only the name=value pairs of the one section matching key in a Hashtable. The typed readers look
 * names up in that table and turn a missing or empty entry into a default. All reading happens in
 * the constructor, so every reader answers from the same snapshot. On an IOException the error is
 * printed and the table stays empty, so every reader returns its default.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the game's settings from a UTF-8 text resource. Sections start with a line "[key]" and
 * hold "name=value" lines; only the section of the given key is read. "\n" in a value stands for a
 * line break. A missing string is "", a missing number 0 and a missing flag false.
 */
public final class ConfigReader {
    /**
     * Indexed by readDialogText; any index other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] dialogNames = {"open", "lost"};

    /**
     * Filled only by the constructor; a name repeated in the section keeps its last value, since
     * put replaces.
     */
    private Hashtable values = new Hashtable();

    public ConfigReader(String path, String key) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // The whole resource is copied before decoding, so a multi-byte UTF-8 character split
            // across two 512-byte reads still decodes whole.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            boolean inSection = false;
            int start = 0;
            while (start < text.length()) {
                // The last line may have no newline; it then runs to the end of the text.
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                // trim also drops a trailing carriage return, so files with CRLF line ends read
                // the same as LF ones.
                String line = text.substring(start, end).trim();
                start = end + 1;
                int equals = line.indexOf('=');
                // Any line starting with '[' switches sections: reading turns on only for an exact
                // "[key]" match and off again at every other header.
                if (line.startsWith("[")) {
                    inSection = line.equals("[" + key + "]");
                } else if (inSection && equals > 0) {
                    values.put(line.substring(0, equals).trim(), unescape(line.substring(equals + 1).trim()));
                }
            }
        } catch (IOException e) {
            System.out.println("Config Err:" + path);
        }
    }

    /**
     * Turns each backslash followed by n into a line break and copies everything else, lone
     * backslashes included; the text a, backslash, n, b gives a, line break, b.
     */
    private static String unescape(String value) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private String readString(String name) {
        String value = (String) values.get(name);
        return value == null ? "" : value;
    }

    private int readInt(String name) {
        String value = readString(name);
        // An empty or missing value gives 0; any other text that is not a whole number makes
        // parseInt throw NumberFormatException.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    private boolean readFlag(String name) {
        // Only the exact text true counts; True or yes give false.
        return readString(name).equals("true");
    }

    /**
     * Each typed reader only names its key and takes the default of readString, readInt or
     * readFlag.
     */
    public int readDivisor() {
        return readInt("divisor");
    }

    public int readDividend() {
        return readInt("dividend");
    }

    public int readChoice() {
        return readInt("choice");
    }

    public boolean readTrialMode() {
        return readFlag("trial");
    }

    public boolean readSoundDisabled() {
        return readFlag("soundDisabled");
    }

    public boolean readCanRetry() {
        return readFlag("canRetry");
    }

    public String readSmsPayload() {
        return readString("smsPayload");
    }

    /**
     * 0 is the "open" text, 1 the "lost" text.
     */
    public String readDialogText(int index) {
        return readString(dialogNames[index]);
    }

    public String readAppUrl() {
        return readString("appUrl");
    }

    public String readPromptText() {
        return readString("prompt");
    }

    public String readIntroText() {
        return readString("intro");
    }
}
