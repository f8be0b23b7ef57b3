/*
 * Checks how JCPrinter.createPrinterDriver picks a driver from the static printerType and
 * connectMode plus a protocol version. It also checks which print task, info getter and info
 * setter each driver hands out. Further tests run single getters and setters against a FakeLink,
 * which scripts the printer's replies on link.in and records written bytes in link.written, so
 * both the parsed result and the exact bytes sent can be checked. printerType and connectMode are
 * static, so driver() sets them before every call, and a test sees whatever the previous call
 * left.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.FakeLink;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * createPrinterDriver：按机型号取驱动，驱动给出本族的打印任务、信息获取和设置。
 */
@RunWith(RobolectricTestRunner.class)
public class DriverFamiliesTest {

    /**
     * A JCPrinter built with a null argument; only createPrinterDriver is used on it.
     */
    private final JCPrinter jcPrinter = new JCPrinter(null);

    /**
     * The type is not passed to createPrinterDriver, so the statics must be set first; the call
     * may also rewrite printerType to the family it falls back to.
     */
    private PrinterAccessor driver(int type, int mode, int version) {
        JCPrinter.printerType = type;
        JCPrinter.connectMode = mode;
        return jcPrinter.createPrinterDriver(mode, version, null);
    }

    @Test
    public void eachFamilyHandsOutItsTaskGetterAndSetter() {
        // The version alone can change the task: 2052 v0 and 2050 v2 share DriverType2049 but get
        // JcPrintJob and B32V3PrintTask.
        Object[][] rows = {
                // type, mode, version, driver, task, getter, setter
                {257, 0, 1, DriverType256.class, B3PrintTask.class, PrinterInfoGetterImpl2.class, SimplePrintTask.class},
                {262, 0, 2, DriverType260.class, MarginPrintTask.class, PrinterInfoGetterImpl2.class, SimplePrintTask.class},
                {514, 0, 1, DriverType512.class, D110PrintTask.class, PrinterInfoGetterImpl4.class, D11PrinterInfoSetter.class},
                {513, 0, 2, DriverType513.class, TrimPrintTask.class, RfidPrinterInfoGetter.class, UpdatableBasePrinter.class},
                {769, 0, 1, DriverType768.class, NewPrintTask.class, PrinterInfoGetterImpl.class, FirmwareUpdater.class},
                {775, 0, 2, DriverType775.class, SendPageController.class, PrinterInfoGetterImpl.class, FirmwareUpdater.class},
                {776, 0, 1, PrinterFactory.class, PrintTaskSingleton.class, PrinterInfoGetterImpl.class, FirmwareUpdater.class},
                {772, 1, 0, PrinterModelHolder.class, WiFiPrintTask.class, WifiPrinterInfoGetter.class, FirmwareUpdater.class},
                {774, 0, 0, DriverType774.class, NewPrintTask.class, PrinterInfoGetterImpl.class, FirmwareUpdater.class},
                {2304, 0, 2, DriverType2304.class, Printer48mm.class, PrinterGetters.class, PrinterSettingsSender.class},
                {1792, 0, 2, Model1Printer.class, Dot384Printer.class, RfidPrinterInfoGetter.class, UpdatableBasePrinter.class},
                {2052, 0, 0, DriverType2049.class, JcPrintJob.class, PrinterInfoQuery.class, PrinterSettingsSender.class},
                {2050, 0, 2, DriverType2049.class, B32V3PrintTask.class, PrinterInfoQuery.class, PrinterSettingsSender.class},
                {3584, 0, 2, Model2Printer.class, TrimmingPrinterConfig.class, LegacyPrinterInfoGetter.class, PrinterSettingsSender.class},
                {4608, 0, 1, DriverType4608.class, ClearPrintJob.class, PrinterInfoGetterImpl.class, SettingsSenderImpl.class},
                {4864, 0, 1, PrinterAdapter.class, PrintTaskSingleton.class, PrinterInfoReader.class, PrinterSetter.class},
                {4865, 1, 1, DriverType4865.class, WiFiPrintTask.class, WifiPrinterInfoGetter.class, SimplePrintTask.class},
        };
        for (Object[] row : rows) {
            PrinterAccessor printer = driver((Integer) row[0], (Integer) row[1], (Integer) row[2]);
            // Labels each assertion with type and version so a failing row can be identified.
            String at = "type " + row[0] + " v" + row[2];
            assertEquals(at, row[3], printer.getClass());
            assertEquals(at, row[4], printer.getPrintTask().getClass());
            assertEquals(at, row[5], printer.getInfoGetter().getClass());
            assertEquals(at, row[6], printer.getInfoSetter().getClass());
        }
    }

    /**
     * 版本2及以上 JCPrinter 走协议3的打印循环（按 getProtocolVersion），任务须是协议3任务，否则走轮询循环。
     */
    @Test
    public void theTaskFitsThePrintLoopTheVersionPicks() {
        // Twenty types, each tried with versions 0 to 3.
        int[] types = {256, 260, 272, 512, 513, 768, 770, 774, 775, 1025, 2049, 2304, 2560, 2816, 3840, 4096, 4352,
                4608, 4865, 5120};
        for (int type : types) {
            for (int version = 0; version <= 3; version++) {
                // version % 2 alternates connectMode between 0 and 1, so both modes are covered.
                PrinterAccessor printer = driver(type, version % 2, version);
                assertEquals("type " + type + " v" + version, printer.getProtocolVersion() >= 2,
                        printer.getPrintTask() instanceof ProtocolV3PrinterTask);
            }
        }
    }

    @Test
    public void unknownSubModelsFallBackToTheirFamily() {
        // Each row also checks the printerType the call leaves behind: 781 becomes 775 under
        // version 2 but 771 under version 1, with a different driver.
        Object[][] rows = {
                // type, mode, version, driver, printerType afterwards
                {781, 0, 2, DriverType775.class, 775},
                {781, 0, 1, PrinterFactory.class, 771},
                {300, 0, 2, DriverType260.class, 260},
                {300, 0, 0, DriverType256.class, 256},
                {1600, 0, 1, DriverType512.class, 512},
                {1030, 0, 1, DriverType1025.class, 1025},
                {4100, 0, 2, DriverType775.class, 4096},
                {4870, 1, 1, DriverType4865.class, 4864},
                {4870, 0, 1, PrinterAdapter.class, 4864},
        };
        for (Object[] row : rows) {
            PrinterAccessor printer = driver((Integer) row[0], (Integer) row[1], (Integer) row[2]);
            assertEquals("type " + row[0], row[3], printer.getClass());
            assertEquals("type " + row[0], row[4], JCPrinter.printerType);
        }
        // A type with no family gives null instead of a driver.
        assertNull(driver(0x7F05, 0, 1));
    }

    @Test
    public void getterReadsTheDensityThePrinterReports() {
        // The scripted reply is the frame built from 0x41 and 0x03; the getter answers 3 and must
        // have written only the 0x40, 0x01 frame.
        FakeLink link = new FakeLink().reply(PrinterConstants.frame(0x41, 0x03));
        int density = driver(2304, 0, 1).getInfoGetter().getPrinterDensity(link.out, link.in, null);
        assertEquals(3, density);
        assertArrayEquals(PrinterConstants.frame(0x40, 0x01), link.written.toByteArray());
    }

    /**
     * D11：固件3.0起浓度可到-2，之前只收1~3，超出的不发送。
     */
    @Test
    public void d11DensityRangeFollowsTheSoftwareVersion() {
        FakeLink refused = new FakeLink().reply(PrinterConstants.DENSITY_SET_SUCCESS);
        // Density 0 under version "2.5" is outside 1–3, so the setter answers -3 without writing
        // anything.
        assertEquals(-3, new D11PrinterInfoSetter(1).setPrinterDensity("2.5", 0, refused.out, refused.in, null));
        assertEquals(0, refused.written.size());

        FakeLink sent = new FakeLink().reply(PrinterConstants.DENSITY_SET_SUCCESS);
        // Under "3.1" the same density 0 is in range, so the setter sends the frame built from
        // 0x21 and 0x00 and returns 0.
        assertEquals(0, new D11PrinterInfoSetter(1).setPrinterDensity("3.1", 0, sent.out, sent.in, null));
        assertArrayEquals(PrinterConstants.frame(0x21, 0x00), sent.written.toByteArray());
    }

    /**
     * 协议4（PrinterSeries）配网：配置里有WiFi支持时发送名称和密码，没有时答不支持。
     */
    @Test
    public void protocol4SetterSendsWifiNameAndPassword() {
        PrinterSeries series = new PrinterSeries(4);
        ConfigBean config = new ConfigBean();
        // The third character of styleSupport is the only difference between the two cases below;
        // "1" lets the name and password be sent.
        config.styleSupport = "00100000";
        ((PrinterSetter) series.getInfoSetter()).setConfig(config);
        FakeLink link = new FakeLink().reply(PrinterConstants.SET_WIFI_SUCCESS);
        assertEquals(0, series.getInfoSetter().setBluetoothDistributionNetwork("office", "pw123", link.out, link.in, null));
        String frame = new String(link.written.toByteArray(), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 keeps one char per byte, so the header and text checks apply to the raw
        // frame.
        assertTrue(frame, frame.startsWith("\u0055\u0055\u0092") && frame.contains("office") && frame.contains("pw123"));

        config.styleSupport = "00000000";
        FakeLink none = new FakeLink().reply(PrinterConstants.SET_WIFI_SUCCESS);
        // With that character set to 0, the setter answers -3 and writes nothing.
        assertEquals(-3, series.getInfoSetter().setBluetoothDistributionNetwork("office", "pw123", none.out, none.in, null));
        assertEquals(0, none.written.size());
    }

    /** 55 55 91 长度 "office" 校验 AA AA，前面多一个字节 */
    private static FakeLink wifiConfigAfterAStrayByte() {
        byte[] frame = PrinterConstants.frame(0x91, 'o', 'f', 'f', 'i', 'c', 'e');
        // The copy starts at index 1, so reply[0] stays a zero byte ahead of the frame.
        byte[] reply = new byte[frame.length + 1];
        System.arraycopy(frame, 0, reply, 1, frame.length);
        return new FakeLink().reply(reply);
    }

    @Test
    public void protocol4GetterReadsTheWifiNameWhereverTheReplyStarts() {
        PrinterSeries series = new PrinterSeries(4);
        ConfigBean config = new ConfigBean();
        config.styleSupport = "00100000";
        ((PrinterInfoReader) series.getInfoGetter()).setConfig(config);
        FakeLink link = wifiConfigAfterAStrayByte();
        // The stray leading byte must be skipped for "office" to be found.
        assertEquals("office", series.getInfoGetter().getWifiConfig(link.out, link.in, null));
    }

    @Test
    public void wifiConfigGetterReadsTheWifiNameWhereverTheReplyStarts() {
        FakeLink link = wifiConfigAfterAStrayByte();
        // A plain WifiConfigInfoGetter needs no config and must skip the stray byte as well.
        assertEquals("office", new WifiConfigInfoGetter().getWifiConfig(link.out, link.in, null));
    }

    /**
     * 固件升级：数据块的进度应答分两次到达，读完整帧再解析。升级在写后清空流，所以它等的应答前先来一个多余字节。
     */
    @Test
    public void firmwareUpgradeReadsAProgressReplyThatArrivesInTwoParts() throws Exception {
        // One hundred zero bytes serve as the firmware, and their CRC value is passed alongside.
        byte[] hex = new byte[100];
        // The progress reply is the bytes 9A 00 01 00 00 with their CRC added.
        byte[] progress = DataGenerator.generateCyclicRedundancyCheck(new byte[]{(byte) 0x9A, 0, 1, 0, 0});
        // Replies in order: the first two each come after a stray byte, the progress reply is
        // split after its fifth byte, and the finished response ends the transfer.
        FakeLink link = new FakeLink()
                .reply(new byte[1], DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_CRC_REQUEST))
                .reply(new byte[1], DataGenerator.generateCyclicRedundancyCheck(new byte[]{(byte) 0x9A, 0, 0, 0, 0}))
                .reply(Arrays.copyOf(progress, 5), Arrays.copyOfRange(progress, 5, progress.length))
                .reply(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISHED_RESPONSE));
        link.out.write(new byte[0]);
        List<String> events = new ArrayList<>();
        // An abnormal code would be recorded in events, while progress strings are ignored.
        new FirmwareUpdater(1).transferFirmware(DataGenerator.generateCyclicRedundancyCheckValue(hex), link.out, link.in,
                new UpDateDeviceSoftWareCallback() {
                    public void onUpdateAbnormal(int errorCode) {
                        events.add("abnormal " + errorCode);
                    }

                    public void onUpgradeProgress(String progress) {
                    }

                    public void onUpgradeSuccess() {
                        events.add("success");
                    }
                }, hex, new byte[20]);
        // Only a single success event may appear.
        assertEquals("[success]", events.toString());
    }
}
