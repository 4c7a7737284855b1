/*
 * Stand-in for the load controller on the RS485 bus; not the device. It answers the bus protocol as
 * the program uses it, on stdin and stdout, so that socat can put it on a pseudo-terminal
 * (stubs/device-standin.sh). It keeps the eight registers 00..07 in memory, from the eight hex
 * bytes given as arguments or, with none, a default valid set.
 *
 * Run: java stubs/DeviceStandIn.java [eight hex bytes]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {
    private static final String DEFAULT_REGISTERS = "04 20 02 02 03 06 10 06";

    private static final int[] registers = new int[8];
    private static final OutputStream out = System.out;
    private static volatile boolean toolPresent = false;

    public static void main(String[] args) throws IOException {
        String[] values = args.length == 8 ? args : DEFAULT_REGISTERS.split(" ");
        for (int i = 0; i < 8; i++) {
            registers[i] = Integer.parseInt(values[i], 16);
        }

        Thread beacon = new Thread(() -> {
            while (!toolPresent) {
                send("&99F7");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        beacon.setDaemon(true);
        beacon.start();

        InputStream in = System.in;
        StringBuilder frame = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '%') {
                frame.setLength(0);
            }
            if (c == '\r' || c == '\n') {
                handle(frame.toString());
                frame.setLength(0);
            } else if (frame.length() > 0 || c == '%') {
                frame.append((char) c);
                // The tool-present answer comes with no line end.
                if (frame.toString().equals("%FF01")) {
                    handle(frame.toString());
                    frame.setLength(0);
                }
            }
        }
    }

    /** Answers one frame ('%' + payload + LRC); a frame whose LRC does not check is ignored. */
    private static void handle(String frame) {
        if (frame.length() < 5 || frame.length() % 2 == 0) {
            return;
        }
        String body = frame.substring(1, frame.length() - 2);
        try {
            if (!withLrc(body).equals(frame.substring(1))) {
                return;
            }
        } catch (NumberFormatException e) {
            return;
        }
        String command = body.substring(0, 2);
        if (command.equals("FF")) {
            toolPresent = true;
        } else if (command.equals("01")) {
            send("&" + withLrc("01" + hex(registers[0], registers[1], registers[2], registers[4], registers[6], 0, 0, 0)));
        } else if (command.equals("02")) {
            send("&" + withLrc("02" + hex(registers[5], registers[3], registers[7], 0, 0, 0, 0, 0)));
        } else if (command.equals("05") && body.length() == 6) {
            int register = Integer.parseInt(body.substring(2, 4), 16);
            if (register < registers.length) {
                registers[register] = Integer.parseInt(body.substring(4, 6), 16);
                send("&" + frame.substring(1));
            }
        }
    }

    /** The payload followed by its LRC: the two's complement of the byte sum. */
    private static String withLrc(String payload) {
        int sum = 0;
        for (int i = 0; i + 1 < payload.length(); i += 2) {
            sum += Integer.parseInt(payload.substring(i, i + 2), 16);
        }
        return payload + String.format("%02X", -sum & 0xFF);
    }

    private static String hex(int... bytes) {
        StringBuilder s = new StringBuilder();
        for (int b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static synchronized void send(String frame) {
        try {
            out.write((frame + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            System.exit(0);
        }
    }
}
