/*
 * Static helpers convert between Date and String using pattern arrays that the static initializer
 * fills once from encoded character data. Parsing tries parsePatterns in order, then falls back to
 * formatPatterns[11]. Formatting uses fixed entries, some with a time zone looked up by name from
 * the same array. A CryptoException flag read at the start of several methods decides whether the
 * null checks and the pattern loop run.
 */
package pl.com.galmelix.crypto.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

/**
 * Klasa do formatowania daty.
 */
public class DateUtils {
    private DateUtils()
    {
    }

    public static Date parseDate(String inputStr)
            throws ParseException
    {
        // Each parsePatterns entry is tried in order and the first successful parse wins. When the
        // active flag is false, the loop stops after the first failure and drops to the
        // formatPatterns[11] fallback, whose ParseException reaches the caller.
        boolean active = CryptoException.getActive();
        // A null input becomes a ParseException at offset 0, with formatPatterns[12] as its
        // message.
        if (inputStr == null)
            throw new ParseException(formatPatterns[12], 0);
        for (int i = 0; i < parsePatterns.length; i++)
            try
            {
                return (new SimpleDateFormat(parsePatterns[i])).parse(inputStr);
            }
            catch (Exception e)
            {
                if (!active)
                    break;
            }
        return (new SimpleDateFormat(formatPatterns[11])).parse(inputStr);
    }

    public static String formatDate(Date date)
    {
        return (new SimpleDateFormat(formatPatterns[0])).format(date);
    }

    public static String formatDateSafe(Date date)
    {
        // Unless the inactive flag is set, a null date returns null at once. Any exception from
        // formatting is printed and also yields null.
        boolean inactive = CryptoException.isInactive();
        if (!inactive)
        {
            if (date == null)
                return null;
        }

        try
        {
            return formatDate(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static String formatNow()
    {
        Date c = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(formatPatterns[2]);
        sdf.setTimeZone(TimeZone.getTimeZone(formatPatterns[3]));
        String ala = sdf.format(c);

        return ala;
    }

    public static String formatDateUtc(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPatterns[11]);
        sdf.setTimeZone(TimeZone.getTimeZone(formatPatterns[6]));
        return sdf.format(date);
    }

    public static String formatDefault(Date date)
    {
        return DateUtils.formatDate(date);
    }

    public static Date parseDateLenient(String v)
            throws ParseException
    {
        boolean inactive = CryptoException.isInactive();
        // Every string starts with the empty prefix, so in the else branch the first two
        // characters are always removed. A null v, or one shorter than two characters, throws.
        boolean prefixed = v.startsWith("");
        if (inactive)
        {
            v += formatPatterns[9];
        }
        else
        {
            if (prefixed)
            {
                v = v.substring(2);
            }
            // short, non-empty values get the missing suffix appended
            if (!v.isEmpty() && v.length() < 15)
            {
                v += formatPatterns[9];
            }
        }

        // The parse pattern and zone come from formatPatterns[5] and [7], whichever branch ran.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPatterns[5]);
        sdf.setTimeZone(TimeZone.getTimeZone(formatPatterns[7]));
        return sdf.parse(v);
    }

    public static String getDefaultPattern()
    {
        return parsePatterns[0];
    }

    public static Date dateMonthsAgo(int months)
    {
        LocalDate now = LocalDate.now();
        // minusMonths clamps to the last valid day of the month: on 31 March with months 1 the
        // result is 28 or 29 February, at midnight in the system zone.
        LocalDate result = now.minusMonths(months);
        return Date.from(result.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Candidate parse patterns, a reordered subset of formatPatterns built at the end of the
     * static block.
     */
    private static final String parsePatterns[];
    private static final String formatPatterns[];

    static {
        // the patterns are stored encoded in two blocks of length-prefixed chunks,
        // each chunk is XOR-decoded with its block key and a rotating mask
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk's length is this initial value. Each later chunk's length is the
        // character right after the previous chunk.
        char chunkLength = '\u0013';
        int pos = -1;
        int key = 52;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                // Each char is XORed with the block key combined with a mask that cycles through
                // seven values by position.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            // When the first block ends, the loop restarts on the second block with its own key
            // and first length. The end of the second block stops the loop.
            data = "";
            dataLength = data.length();
            chunkLength = '\u0018';
            pos = -1;
            key = 109;
            secondBlock = true;
        }
        formatPatterns = decoded;
        // parsePatterns[0] is formatPatterns[11], the pattern parseDate uses as its fallback and
        // getDefaultPattern returns.
        parsePatterns = new String[] {
                formatPatterns[11], formatPatterns[4], formatPatterns[1], formatPatterns[10], formatPatterns[8]
        };
    }

}
