/*
 * Stand-in for the Wi-Fi LED light device, which can't be had here.
 *
 * A plain TCP server on 127.0.0.1 (or -Dwifilight.host; port 8899 by default) that keeps the state of ONE light. It
 * reads 14-byte frames, answers every frame with 14 bytes, applies setting frames to its state and
 * logs each frame with its answer in hex (System.out and log()). Its layouts follow the app's own
 * code: the app saves a 14-byte answer with CommonUtils.saveData as Bit1..Bit14, so "Bit n" of a
 * saved answer is byte n-1 here.
 *
 *   java -cp target/classes wifilight.WifiLight <style 0|1|2> [port]
 *
 * Query frames (0xEF cmd ...) and the answer bytes the app reads (index = Bit - 1):
 *   EF 07           LightInfo    [2] light model, [3] style
 *   EF 05           Model        [2] mode: 0 Auto, 1 Manual, 2 Demo, 3 Thunder, 4 Off
 *                                (style 2 saves the same answer as Current_Mode)
 *   EF 03           ThunderData  [2] thunder on/off, [3][4] begin h:m, [5][6] end h:m,
 *                                [7] thunder light, [8] number of auto stages (1..20),
 *                                [9][10] end h:m of the day (end of the last stage)
 *   EF 01           ManualData   [4..10] seven manual levels                  (style 0 and 1)
 *   EF 01 00 00 n   Diamond_n+1  [4] n, [5..11] seven levels (no page reads these; placeholder)
 *                                                                             (style 2, n 0..14)
 *   EF 02 k         AutoDatak    [2] k, [3][4] start h:m, [5..11] seven levels (k 1..20)
 *   EF 04           LunarData    [2] on/off, [3][4] begin h:m, [5][6] end h:m, [7] brightness,
 *                                [8][9] moon year as year/255 and year%255, [10] month 1-12, [11] day
 * Setting frames (answered with the frame echoed back; bytes not listed are not stored):
 *   EE 01 00 00 L1..L7 (L at [4..10])  manual save     -> ManualData [4..10]
 *   EE 02 k h m L1..L7 (L at [5..11])  stage k save    -> AutoDatak [3..11] (also the stage shift
 *                                                          a delete sends)
 *   EE 03 <ThunderData [2..10]> f      thunder / stage count / day end -> ThunderData [2..10];
 *                                      [11] f (1 from add/delete stage) is not stored; the
 *                                      stage count is kept within 1..20
 *   EE 04 <LunarData [2..11]>          lunar settings  -> LunarData [2..11]
 *   EE 05 m                            mode switch (also "light on")  -> Model [2] = m (m 0..4)
 *   FF FF m                            mode frame (the home pages' layout) -> Model [2] = m
 *   EE 06 00 00 L1..L7                 live levels (slider preview, depth/preset levels; all
 *                                      zero = "light off") -> Output [4..10]; no query returns
 *                                      these, read them with state("Output")
 *   EE 08 01                           factory reset   -> initial state
 * Anything else is logged as unknown and echoed back.
 */
package wifilight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WifiLight {
    public static final int DEFAULT_PORT = 8899;
    /** The loopback address it listens on; -Dwifilight.host=127.0.0.2 lets two runs share a machine. */
    public static final String HOST = System.getProperty("wifilight.host", "127.0.0.1");
    static final int LIGHT_MODEL = 3;
    static final int MAX_STAGES = 20;

    private final int style;
    private final int port;
    /** One 14-byte answer per query name, e.g. "ManualData", "AutoData2"; plus "Output". */
    private final Map<String, int[]> state = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile Thread acceptor;

    public WifiLight(int style, int port) {
        if (style < 0 || style > 2) throw new IllegalArgumentException("style must be 0, 1 or 2: " + style);
        this.style = style;
        this.port = port;
        reset();
    }

    /** The initial state, also restored by a factory reset (EE 08 01). */
    private synchronized void reset() {
        state.clear();
        state.put("LightInfo", answer(0x07, LIGHT_MODEL, style));
        state.put("Model", answer(0x05, 0));                                   // Auto
        state.put("ManualData", answer(0x01, 0, 0, 10, 20, 30, 40, 50, 60, 70));
        state.put("AutoData1", answer(0x02, 1, 7, 30, 15, 25, 35, 45, 55, 65, 75));
        state.put("AutoData2", answer(0x02, 2, 12, 15, 80, 70, 60, 50, 40, 30, 20));
        state.put("AutoData3", answer(0x02, 3, 18, 45, 5, 12, 18, 24, 33, 41, 9));
        for (int k = 4; k <= MAX_STAGES; k++) state.put("AutoData" + k, answer(0x02, k));  // 00:00, all 0
        // thunder on 13:05-14:35, thunder light 60, 3 stages, day ends 22:30
        state.put("ThunderData", answer(0x03, 1, 13, 5, 14, 35, 60, 3, 22, 30));
        // moonlight on 20:10-23:50, brightness 25, moon date 2024 (7*255+239) / 3 / 25
        state.put("LunarData", answer(0x04, 1, 20, 10, 23, 50, 25, 7, 239, 3, 25));
        for (int n = 0; n < 15; n++) {
            int[] d = answer(0x01, 0, 0, n);
            for (int c = 0; c < 7; c++) d[5 + c] = 10 * c + n + 1;
            state.put("Diamond_" + (n + 1), d);
        }
        int[] out = new int[14];  // live levels, laid out as an EE 06 frame: those of stage 1
        out[0] = 0xEE;
        out[1] = 0x06;
        System.arraycopy(state.get("AutoData1"), 5, out, 4, 7);
        out[13] = 0xA0;
        state.put("Output", out);
    }

    /** A 14-byte answer: 0xEF, cmd, body from byte 2 on, zeros, 0xA0 last. */
    private static int[] answer(int cmd, int... body) {
        int[] a = new int[14];
        a[0] = 0xEF;
        a[1] = cmd;
        System.arraycopy(body, 0, a, 2, body.length);
        a[13] = 0xA0;
        return a;
    }

    private record Reply(int[] bytes, String what) {}

    /** Answers one frame (unsigned bytes) and applies it if it is a setting. */
    private synchronized Reply handle(int[] f) {
        int[] echo = f.clone();
        if (f[0] == 0xEF) {
            switch (f[1]) {
                case 0x07: return query("LightInfo");
                case 0x05: return query("Model");
                case 0x03: return query("ThunderData");
                case 0x04: return query("LunarData");
                case 0x02:
                    if (f[2] >= 1 && f[2] <= MAX_STAGES) return query("AutoData" + f[2]);
                    return new Reply(answer(0x02, f[2]), "query AutoData" + f[2] + " (no such stage)");
                case 0x01:
                    if (style != 2) return query("ManualData");
                    if (f[4] < 15) return query("Diamond_" + (f[4] + 1));
                    break;
                default: break;
            }
        } else if (f[0] == 0xEE) {
            switch (f[1]) {
                case 0x01: return set(f, "ManualData", 4, 10);
                case 0x02:
                    if (f[2] >= 1 && f[2] <= MAX_STAGES) return set(f, "AutoData" + f[2], 3, 11);
                    return new Reply(echo, "stage " + f[2] + " out of range, ignored");
                case 0x03: {
                    Reply r = set(f, "ThunderData", 2, 10);
                    int[] t = state.get("ThunderData");
                    t[8] = Math.max(1, Math.min(MAX_STAGES, t[8]));
                    return r;
                }
                case 0x04: return set(f, "LunarData", 2, 11);
                case 0x05: return mode(f);
                case 0x06: return set(f, "Output", 4, 10);
                case 0x08:
                    if (f[2] == 0x01) {
                        reset();
                        return new Reply(echo, "factory reset");
                    }
                    break;
                default: break;
            }
        } else if (f[0] == 0xFF && f[1] == 0xFF) {
            return mode(f);
        }
        return new Reply(echo, "unknown");
    }

    private Reply query(String name) {
        return new Reply(state.get(name).clone(), "query " + name);
    }

    /** Copies frame bytes from..to (inclusive) into the same bytes of the named answer. */
    private Reply set(int[] f, String name, int from, int to) {
        System.arraycopy(f, from, state.get(name), from, to - from + 1);
        return new Reply(f.clone(), "set " + name);
    }

    private Reply mode(int[] f) {
        if (f[2] > 4) return new Reply(f.clone(), "mode " + f[2] + " out of range, ignored");
        state.get("Model")[2] = f[2];
        return new Reply(f.clone(), "set Model");
    }

    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        server = ss;
        acceptor = daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    open.add(s);
                    daemon(() -> serve(s), "wifilight-conn");
                } catch (IOException e) {
                    if (!ss.isClosed()) System.out.println("wifilight: accept failed: " + e);
                }
            }
        }, "wifilight-accept");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Reads 14-byte frames until the peer closes; answers each one. */
    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[14];
            int n;
            while ((n = in.readNBytes(buf, 0, 14)) == 14) {
                int[] f = new int[14];
                for (int i = 0; i < 14; i++) f[i] = buf[i] & 0xFF;
                Reply r = handle(f);
                record("got " + hex(f) + " -> sent " + hex(r.bytes()) + " (" + r.what() + ")");
                byte[] b = new byte[14];
                for (int i = 0; i < 14; i++) b[i] = (byte) r.bytes()[i];
                out.write(b);
                out.flush();
            }
            if (n > 0) {
                int[] part = new int[n];
                for (int i = 0; i < n; i++) part[i] = buf[i] & 0xFF;
                record("got " + hex(part) + " -> sent nothing (short frame, peer closed)");
            }
        } catch (IOException e) {
            // peer closed without reading the answer, or stop() closed the socket
        } finally {
            open.remove(s);
        }
    }

    private void record(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println(line);
    }

    private static String hex(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b));
        return sb.toString();
    }

    public void stop() {
        ServerSocket ss = server;
        try {
            if (ss != null) ss.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        // The port is free only once the accept thread has left accept(), so a start() may follow
        Thread t = acceptor;
        try {
            if (t != null) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bound port (useful when started with port 0), else the configured one. */
    public int port() {
        ServerSocket ss = server;
        return ss != null ? ss.getLocalPort() : port;
    }

    /** A copy of the log: one entry per received frame. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * The 14 answer bytes (unsigned) a query for this name gets now, by the name the app saves it
     * under: LightInfo, Model, Current_Mode, ThunderData, ManualData, AutoData1..20, LunarData,
     * Diamond_1..15; or "Output" for the live levels of the last EE 06 frame.
     */
    public synchronized int[] state(String name) {
        int[] a = state.get("Current_Mode".equals(name) ? "Model" : name);
        if (a == null) throw new IllegalArgumentException("no such state: " + name);
        return a.clone();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes wifilight.WifiLight <style 0|1|2> [port]");
            System.exit(2);
        }
        WifiLight light = new WifiLight(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        light.start();
        System.out.println("wifi light stand-in, style " + args[0] + ", listening on " + HOST + ":" + light.port());
        Thread.currentThread().join();
    }
}
