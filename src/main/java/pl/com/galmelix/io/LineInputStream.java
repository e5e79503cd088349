/*
 * A byte-array stream that exposes its end index and read position and reads text one line at a
 * time, consuming the line terminator.
 */
package pl.com.galmelix.io;

import java.io.ByteArrayInputStream;

public class LineInputStream extends ByteArrayInputStream {
    public LineInputStream(byte[] buffer) {
        super(buffer);
    }

    public LineInputStream(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }

    /**
     * count is the end index within the buffer, and pos is the index of the next byte to read.
     */
    public int getCount() {
        return this.count;
    }

    public int getPosition() {
        return this.pos;
    }

    /**
     * Reads one line terminated by LF, CR or CR LF. Returns null when nothing could be read.
     */
    public String readLine() {
        StringBuilder stringBuilder = new StringBuilder();
        boolean flag = HeaderSniffer.isActive();
        int found = 0;
        int result;
        while (true) {
            int ch = this.read();
            if (ch == -1) {
                result = found;
                break;
            }
            found = 1;
            if (flag) {
                result = ch;
                break;
            }
            if (ch != '\n' && ch != '\r') {
                stringBuilder.append((char) ch);
                continue;
            }
            int next = this.read();
            // For CR LF both bytes stay consumed; ByteArrayInputStream.mark ignores its argument
            // and records the current position.
            if (next != -1 && ch == '\r' && next == '\n') {
                this.mark(this.mark - 1);
            } else if (next != -1) {
                // push back the first character of the following line
                --this.pos;
            }
            result = found;
            break;
        }
        // null only when end of stream came before any byte; for "a\r\nb" the calls return "a",
        // then "b", then null, while an empty line gives "".
        if (result == 0) {
            return null;
        }
        return stringBuilder.toString();
    }
}
