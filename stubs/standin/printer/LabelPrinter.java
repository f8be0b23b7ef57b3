// Stand-in for the label printer (a device): answers the SDK's frame protocol on loopback TCP 9100, WiFi discovery on loopback UDP 3289 and any stream pair it is given.
package standin.printer;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.RasterPageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames: 55 55 cmd len payload xor AA AA; requests and replies come from PrinterConstants, line
 * frames from RasterPageBuilder. Settings (public fields, set before start/serve): modelId (info
 * type 8), protocolVersion (0, 1, 2 and up pick the connect signature; 2 and up answer the status
 * block with the version, 4 and up the config block), deviceName, wifiAddress (the loopback address
 * it listens on, TCP 9100 and UDP 3289, so the address discovery finds), error (device error code,
 * answered as 55 55 DB 01 code to the print start; 0 none). Page progress: protocol 0/1 reports each
 * printed copy unasked, later versions when asked (WAIT_PAGE_NUMBER); a 2049-family printer (model
 * 2049 to 2052) below version 2 reports it as 55 55 E0 02 count xor AA AA instead, 300 ms apart so
 * that each report reaches the SDK in a read of its own; after each 200 lines of a page
 * it sends CHECK_DATA_RESPONSE. The print-quantity frame sets the page's copies at every protocol
 * version, as the SDK sends it to printers of version 2 and up too. What it received is in {@link #received}.
 * WiFi discovery: a UDP datagram starting with PrinterConstants.ipDataHeader is answered from
 * wifiAddress:3289 with IP_DATA_RESPONSE: 55 55 7B len deviceName(UTF-8) xor AA AA; the printer's
 * address is the answer's source address.
 */
public class LabelPrinter {

    public int modelId = 512;
    public int protocolVersion = 1;
    public String deviceName = "LabelPrinter-0001";
    public String wifiAddress = "127.0.0.1";
    public int error = 0;

    public final Received received = new Received();

    /**
     * What the printer got: pages (page ends), copies (printed, with the quantity of each page),
     * lines, black dots of each page, last WiFi name and password.
     */
    public static class Received {
        public int pages;
        public int copies;
        public int lines;
        public List<Integer> blackDots = new ArrayList<>();
        public String wifiName;
        public String wifiPassword;

        public synchronized String toJson() {
            return "{\"pages\":" + pages + ",\"copies\":" + copies + ",\"lines\":" + lines
                    + ",\"blackDots\":" + blackDots + ",\"wifiName\":" + quote(wifiName)
                    + ",\"wifiPassword\":" + quote(wifiPassword) + "}";
        }

        private static String quote(String s) {
            if (s == null) {
                return "null";
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            return b.append('"').toString();
        }
    }

    // 每段行数、缓存行数（状态块中的值）
    private static final int SEGMENT = 200;
    private static final int CACHE_LINES = 2000;

    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket udp;
    private final List<Socket> clients = new ArrayList<>();

    /**
     * Listens on wifiAddress: TCP 9100 (each connection served like {@link #serve}) and UDP 3289.
     */
    public void start() throws IOException {
        running = true;
        InetAddress address = InetAddress.getByName(wifiAddress);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 9100));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, 3289));
        thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    synchronized (clients) {
                        clients.add(socket);
                    }
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        thread(() -> {
            byte[] buffer = new byte[256];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (startsWith(data, 0, PrinterConstants.ipDataHeader)) {
                        byte[] answer = frame(PrinterConstants.IP_DATA_RESPONSE, deviceName.getBytes(StandardCharsets.UTF_8));
                        udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (udp != null) {
            udp.close();
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
    }

    /**
     * Serves one stream pair (what the SDK writes comes in on in, replies go out on out) on a
     * daemon thread until stop() or a stream error. Reads only what is available, so a pipe whose
     * writing thread has ended does not end it.
     */
    public Thread serve(InputStream in, OutputStream out) {
        running = true;
        return thread(() -> new Session(out).run(in));
    }

    private static Thread thread(Runnable r) {
        Thread t = new Thread(r, "LabelPrinter");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * One connection: the frames it has read and the state of the job on it.
     */
    private class Session {
        final OutputStream out;
        byte[] buf = new byte[4096];
        int n;
        // 打印任务：已打印份数、当前页的份数/页高/行数/黑点/已应答段数
        int printed;
        int quantity = 1;
        int pageHeight;
        boolean checkPageEnd;
        int pageLines;
        int pageDots;
        int segments;

        Session(OutputStream out) {
            this.out = out;
        }

        void run(InputStream in) {
            try {
                while (running) {
                    int available = in.available();
                    if (available <= 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    if (n + available > buf.length) {
                        buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + available));
                    }
                    int len = in.read(buf, n, available);
                    if (len < 0) {
                        return;
                    }
                    n += len;
                    parse();
                }
            } catch (IOException | InterruptedException e) {
                // stream closed
            }
        }

        /**
         * Takes each complete frame off the front of the buffer; bytes that start no frame are
         * dropped.
         */
        void parse() throws IOException {
            int i = 0;
            while (true) {
                while (i + 1 < n && !(buf[i] == 0x55 && buf[i + 1] == 0x55)) {
                    i++;
                }
                if (i + 4 > n) {
                    break;
                }
                int end = i + 7 + (buf[i + 3] & 0xFF);
                if (end > n) {
                    break;
                }
                if (buf[end - 2] != (byte) 0xAA || buf[end - 1] != (byte) 0xAA) {
                    i++;
                    continue;
                }
                handle(Arrays.copyOfRange(buf, i, end));
                i = end;
            }
            System.arraycopy(buf, i, buf, 0, n - i);
            n -= i;
        }

        void handle(byte[] f) throws IOException {
            int cmd = f[2] & 0xFF;
            byte[] p = Arrays.copyOfRange(f, 4, f.length - 3);
            if (Arrays.equals(f, PrinterConstants.CONNECT)) {
                byte[] sig = protocolVersion == 0 ? PrinterConstants.connectSigA
                        : protocolVersion == 1 ? PrinterConstants.connectSigB : PrinterConstants.connectSigC;
                reply(sig);
            } else if (cmd == 0x40 && p.length == 1) {
                info(p[0] & 0xFF);
            } else if (Arrays.equals(f, PrinterConstants.GET_PRINTER_STATUS) && protocolVersion >= 2) {
                // 状态块，格式见 ByteResolveUtil；16 起为 WiFi 的两个空变长字段及发包长度、间隔
                reply(frame(PrinterConstants.PRINTER_STATUS_RESPONSE, new byte[]{
                        (byte) (CACHE_LINES >> 8), (byte) CACHE_LINES, 0, (byte) SEGMENT, 0, 0, 0,
                        0x04, 0x00, 0, 0, 0, (byte) protocolVersion, 0, 0, 0,
                        0, 0, 0x04, 0x00, 0}));
            } else if (Arrays.equals(f, PrinterConstants.GET_PRINTER_CONFIG) && protocolVersion >= 4) {
                reply(frame(PrinterConstants.PRINTER_CONFIG_RESPONSE, config()));
            } else if (Arrays.equals(f, PrinterConstants.GET_PRINTER_INFORMATION)) {
                reply(frame(PrinterConstants.PRINTER_INFORMATION_RESPONSE, new byte[]{2, 0, 3, 10, 0}));
            } else if (Arrays.equals(f, PrinterConstants.heartbeatCmd) || Arrays.equals(f, PrinterConstants.statusCmd)) {
                // 纸张、电量、盒盖
                reply(frame(PrinterConstants.head(cmd + 1), new byte[]{0, 4, 0}));
            } else if (cmd == PrinterConstants.PRINT_START[2]) {
                printed = 0;
                reply(error != 0 ? PrinterConstants.frame(PrinterConstants.ERROR_HEADER[2], error) : PrinterConstants.PRINT_START_SUCCESS);
            } else if (Arrays.equals(f, PrinterConstants.PAGE_START)) {
                newPage(0, 1, false);
                reply(PrinterConstants.PAGE_START_SUCCESS);
            } else if (cmd == PrinterConstants.PAGE_SIZE_RESPONSE[2] - 1 && p.length >= 2) {
                // 13 02 / 13 04 只等整段的应答；13 06 起带份数，每段（含页尾不足一段）都应答
                newPage(((p[0] & 0xFF) << 8) + (p[1] & 0xFF), p.length >= 6 ? ((p[4] & 0xFF) << 8) + (p[5] & 0xFF) : 1, p.length >= 6);
                reply(PrinterConstants.PAGE_SIZE_RESPONSE);
            } else if (f[2] == RasterPageBuilder.BLANK_LINE_COMMAND || f[2] == RasterPageBuilder.LINE_COMMAND) {
                line(f, p);
            } else if (Arrays.equals(f, PrinterConstants.PAGE_END)) {
                reply(PrinterConstants.PAGE_END_SUCCESS);
                endPage();
            } else if (cmd == PrinterConstants.PRINT_QUANTITY_RESPONSE[2] - 1 && p.length == 2) {
                // 份数指令给出本页的份数（各协议版本）
                quantity = ((p[0] & 0xFF) << 8) + (p[1] & 0xFF);
                reply(PrinterConstants.PRINT_QUANTITY_RESPONSE);
            } else if (Arrays.equals(f, PrinterConstants.PRINT_END)) {
                reply(PrinterConstants.PRINT_END_SUCCESS);
            } else if (Arrays.equals(f, PrinterConstants.CANCEL_PRINT)) {
                reply(PrinterConstants.CANCEL_PRINT_SUCCESS);
            } else if (Arrays.equals(f, PrinterConstants.WAIT_PAGE_NUMBER)) {
                reply(progress(printed));
            } else if (Arrays.equals(f, PrinterConstants.QUERY_PRINTER_FREE)) {
                reply(PrinterConstants.PRINTER_FREE_RESPONSE);
            } else if (startsWith(f, 0, PrinterConstants.SET_WIFI_HEADER)) {
                wifi(p);
                reply(PrinterConstants.SET_WIFI_SUCCESS);
            } else if (Arrays.equals(f, PrinterConstants.GET_WIFI_CONFIG)) {
                String name;
                synchronized (received) {
                    name = received.wifiName == null ? "" : received.wifiName;
                }
                reply(frame(PrinterConstants.WIFI_CONFIG_RESPONSE, name.getBytes(StandardCharsets.UTF_8)));
            } else if (isSetter(cmd)) {
                reply(PrinterConstants.frame(cmd + 1, 0x01));
            } else {
                reply(PrinterConstants.UNSUPPORTED_RESPONSE);
            }
        }

        /**
         * 设置类及打印过程中的简单指令，应答 cmd+1 01：浓度、速度、标签、语言、自动关机、打印模式、
         * 材质、音量、防伪、校准、复位、份数、页码、上边距、暂停恢复、允许打印清除
         */
        boolean isSetter(int cmd) {
            switch (cmd) {
                case 0x21: case 0x22: case 0x23: case 0x26: case 0x27: case 0x2A: case 0x2C: case 0x2D:
                case 0x2E: case 0x2F: case 0x8E: case 0x15: case 0x05: case 0x1E: case 0xA6: case 0x20:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * 信息查询（55 55 40 01 类型）的应答
         */
        void info(int type) throws IOException {
            byte[] value;
            switch (type) {
                case 8:
                    value = new byte[]{(byte) (modelId >> 8), (byte) modelId};
                    break;
                case 9:
                    value = new byte[]{3, 10};
                    break;
                case 12:
                    value = new byte[]{2, 0};
                    break;
                case 10:
                    value = new byte[]{4};
                    break;
                case 11:
                    value = "SI0000000001".getBytes(StandardCharsets.US_ASCII);
                    break;
                case 13:
                    value = new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
                    break;
                case 15:
                    value = new byte[]{0, 1};
                    break;
                case 1: case 2: case 3: case 6: case 7: case 14:
                    value = new byte[]{type == 1 ? (byte) 3 : (byte) 1};
                    break;
                default:
                    reply(PrinterConstants.UNSUPPORTED_RESPONSE);
                    return;
            }
            reply(frame(PrinterConstants.head(0x40 + type), value));
        }

        /**
         * 配置块各项 [id][n][值]，见 ConfigBean.printConfig：打印模式 1、384 点宽、203 DPI、支持 WiFi、单色
         */
        byte[] config() {
            return new byte[]{
                    1, 1, 1, 2, 1, 1, 3, 1, 0, 4, 2, 0, (byte) 203, 5, 1, 0,
                    6, 2, 4, 1, 7, 2, 5, 1, 8, 2, 5, 1, 9, 4, -1, -1, -1, -1,
                    10, 2, 1, (byte) 128, 11, 2, 0x0C, (byte) 0x80, 12, 1, 1, 13, 1, 2,
                    14, 1, 0, 15, 1, 0x04, 16, 1, (byte) (1 << Math.min(protocolVersion, 7)),
                    17, 2, 60, 0, 18, 1, 0, 19, 2, 0, 0, 20, 1, 0, 21, 1, 0, 22, 1, 0, 23, 1, 0,
                    26, 1, 1, 27, 1, 0, 28, 1, 0};
        }

        void newPage(int height, int copies, boolean checkEnd) {
            pageHeight = height;
            quantity = copies;
            checkPageEnd = checkEnd;
            pageLines = 0;
            pageDots = 0;
            segments = 0;
        }

        /**
         * 行数据：0x84 空白行（行号、行数），0x85 行（行号、3 字节黑点数、行数、点阵）；
         * 每满一段及（13 06 起）页尾不足一段时上报接收应答 55 55 D3 03 段号 01
         */
        void line(byte[] f, byte[] p) throws IOException {
            int count = f[2] == RasterPageBuilder.BLANK_LINE_COMMAND ? p[2] & 0xFF : p[5] & 0xFF;
            int dots = f[2] == RasterPageBuilder.BLANK_LINE_COMMAND ? 0 : ((p[2] & 0xFF) << 16) + ((p[3] & 0xFF) << 8) + (p[4] & 0xFF);
            pageLines += count;
            pageDots += dots * count;
            synchronized (received) {
                received.lines += count;
            }
            while (pageLines >= (segments + 1) * SEGMENT
                    || (checkPageEnd && pageLines >= pageHeight && pageLines > segments * SEGMENT)) {
                segments++;
                reply(frame(PrinterConstants.CHECK_DATA_RESPONSE, new byte[]{(byte) (segments >> 8), (byte) segments, 1}));
            }
        }

        /**
         * 页结束：打印本页的份数；协议 0/1 的打印机每打完一份主动上报页码（2049~2052 上报份数 E0，间隔 300 ms）
         */
        void endPage() throws IOException {
            synchronized (received) {
                received.pages++;
                received.copies += quantity;
                received.blackDots.add(pageDots);
            }
            boolean copyFrame = modelId >= 2049 && modelId <= 2052;
            for (int i = 0; i < quantity; i++) {
                printed++;
                if (protocolVersion < 2) {
                    try {
                        Thread.sleep(copyFrame ? 300 : 50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    reply(copyFrame ? frame(PrinterConstants.head(0xE0), new byte[]{(byte) (printed >> 8), (byte) printed}) : progress(printed));
                }
            }
        }

        /**
         * 页码上报：已打印份数、已应答段数、0、剩余缓存行数、异常、状态
         */
        byte[] progress(int count) {
            return frame(PrinterConstants.PAGE_NUMBER_HEADER, new byte[]{(byte) (count >> 8), (byte) count,
                    (byte) segments, 0, (byte) (CACHE_LINES >> 8), (byte) CACHE_LINES, 0, 0});
        }

        /**
         * WiFi 名称和密码：名称长度、名称[、密码长度、密码]
         */
        void wifi(byte[] p) {
            int nameLength = p[0] & 0xFF;
            String name = new String(p, 1, nameLength, StandardCharsets.UTF_8);
            String password = "";
            if (p.length > nameLength + 1) {
                password = new String(p, nameLength + 2, p[nameLength + 1] & 0xFF, StandardCharsets.UTF_8);
            }
            synchronized (received) {
                received.wifiName = name;
                received.wifiPassword = password;
            }
        }

        void reply(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }
    }

    /**
     * head (55 55 cmd) len payload xor AA AA
     */
    static byte[] frame(byte[] head, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head, 0, 3);
        b.write(payload.length);
        b.write(payload, 0, payload.length);
        byte xor = (byte) (head[2] ^ payload.length);
        for (byte x : payload) {
            xor ^= x;
        }
        b.write(xor);
        b.write(0xAA);
        b.write(0xAA);
        return b.toByteArray();
    }

    static boolean startsWith(byte[] data, int from, byte[] head) {
        if (data.length - from < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (data[from + i] != head[i]) {
                return false;
            }
        }
        return true;
    }
}
