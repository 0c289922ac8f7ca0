/*
 * Stand-in for the board's hidden android.os.Gpio (test class path only). Each pin's value is kept
 * in the file $PANEL_STATE/gpio/<port><pin> (for example gpio/i12), so a run or a test sets an input
 * by writing 0 or 1 there; a pin never written reads 0.
 */
package android.os;

import java.io.File;
import java.nio.file.Files;

public class Gpio {
    static File pin(char port, int pin) {
        String s = System.getenv("PANEL_STATE");
        return new File(new File(s == null ? "/tmp/panel-state" : s, "gpio"), "" + port + pin);
    }

    public static int readGpio(char port, int pin) {
        try {
            File f = pin(port, pin);
            return f.exists() ? Integer.parseInt(new String(Files.readAllBytes(f.toPath())).trim()) : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void writeGpio(char port, int pin, int value) {
        try {
            File f = pin(port, pin);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), String.valueOf(value).getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
