/*
 * Request frames, reply patterns and shared state of the printer frame protocol.
 *
 * Frame: 55 55 | cmd | len | payload (len bytes) | xor | AA AA, where xor is the XOR of cmd, len
 * and every payload byte. A "head" below is the first three bytes 55 55 cmd of a reply whose
 * payload varies; DataCheck.parseContainHeadData returns the payload bytes after a head.
 * One meaning has one value; the other names are references to that same array.
 *
 * Generic replies any request may get: unsupported 55 55 00 01 01 (-3), failed 55 55 00 01 02
 * (-2), busy 55 55 00 01 03. Error report at any time: 55 55 DB 01 code (code << 8 is the SDK's
 * error). Page progress: 55 55 B3 len pageHi pageLo ... .
 * Unless noted, the reply to cmd is cmd + 1 with payload 01 (done / accepted) or 00 (wait /
 * refused):
 *   CONNECT        C1 01 01  -> C2 01 v: v = 01/02/03 protocol version 0/1/2, 04 firmware error,
 *                                        05 busy, 00 refused
 *   info query     40 01 n   -> (40+n) len value...: n 1 density, 2 speed, 3 label type,
 *                               6 language, 7 auto-off, 8 model id (2 bytes, high first),
 *                               9 software version, 10 power, 11 SN (ASCII), 12 hardware version,
 *                               13 Bluetooth MAC (6 bytes), 14 print mode, 15 area (2 bytes).
 *                               Versions are 2 bytes: major, minor (e.g. 01 05 = "1.05").
 *   setters        21 density, 22 speed, 23 label, 26 language, 27 auto-off, 2C print mode,
 *                  2D label material, 2E volume, 2F anti, 8E calibration, 09 keys, 07 time,
 *                  2A reset -> cmd+1 01 / 00
 *   GET_PRINTER_STATUS B4 -> 55 55 B5 (status block), GET_PRINTER_CONFIG AE -> 55 55 AF
 *                  (block layouts: util/ByteResolveUtil), GET_PRINTER_INFORMATION A8 -> 55 55 A9
 *                  05 hwMajor hwMinor swMajor swMinor rfid(0/1)
 *   other queries  RFID 1A -> 1B / RFID2 1C -> 1D: uuid(8) barLen bar serialLen serial all(2)
 *                  used(2) type(1), or 1B 01 00 while pending; RFID counts 94 -> 95 total(2)
 *                  ok(2); history 52 page -> 53 (page) or 54 01 01 (end); log 60 -> 61 chunks,
 *                  61 01 00 last; test page 5A -> 5B; paper info 5C -> 5D; volume 5E -> 5F;
 *                  key functions 09 02 02 01 -> 0A; time 07 02 02 01 -> 08; quality 0D -> 0E;
 *                  anti-fake 0B index -> 0C index text, 0C 01 00 at the end
 *   print job      PRINT_START 01 -> 02, PAGE_START 03 -> 04, page size 13 -> 14,
 *                  print quantity 15 -> 16, page number 05 -> 06, margin top 1E -> 1F,
 *                  PAGE_END E3 -> E4, PRINT_END F3 -> F4, CANCEL_PRINT CF -> D0,
 *                  WAIT_PAGE_NUMBER B2 -> 55 55 B3 page progress, pause/resume A6 -> A7,
 *                  QUERY_PRINTER_FREE C3 -> C4 01 (free) or generic busy;
 *                  after each 200 rows of page data the printer sends, unasked,
 *                  55 55 D3 03 segHi segLo status (1 received, 3 resend)
 *   heartbeat      heartbeatCmd DC -> DD, statusCmd DE -> DF; payload (each optional, in order):
 *                  paper, electricity, cover, rfid, ribbon rfid, ribbon, wifi rssi, temperature
 *   WiFi           SET_WIFI_HEADER 55 55 92 len nameLen name [pwdLen pwd] -> 93 01 / 93 00;
 *                  GET_WIFI_CONFIG 90 -> 55 55 91; WiFi print task job state 0F 01 t -> 10 01 t
 *                  (t 1 page end, 2 job end)
 *   discovery      UDP to port 3289: 55 55 7A 01 01 7A AA AA; answer IP_DATA_RESPONSE
 *                  55 55 7B len name xor AA AA from the printer's address
 *   voice          58 03 02 02 01 (device) / 58 03 02 01 01 (bluetooth) -> 59 03 02 0x v;
 *                  set 58 03 01 0x v -> 59 03 01 0x 01 / 00
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;

/**
 * 打印机指令常量
 */
public class PrinterConstants {

    //region 通用应答
    /**
     * 不支持（-3）
     */
    public static final byte[] FAILURE_RESPONSE = frame(0x00, 0x01);
    public static final byte[] UNSUPPORTED_RESPONSE = FAILURE_RESPONSE;
    public static final byte[] notSupportedResponse = FAILURE_RESPONSE;
    public static final byte[] NOT_SUPPORT_RESPONSE = FAILURE_RESPONSE;
    public static final byte[] FUNCTION_ERROR_RESPONSE = FAILURE_RESPONSE;

    /**
     * 失败（-2）
     */
    public static final byte[] ERROR_RESPONSE = frame(0x00, 0x02);
    public static final byte[] errorResponse = ERROR_RESPONSE;
    public static final byte[] NO_STATE_RESPONSE = ERROR_RESPONSE;
    public static final byte[] FAILED_RESPONSE = ERROR_RESPONSE;
    public static final byte[] SUPPORT_ERROR_RESPONSE = ERROR_RESPONSE;

    /**
     * 忙碌
     */
    public static final byte[] BUSY_RESPONSE = frame(0x00, 0x03);

    /**
     * 异常上报 55 55 DB
     */
    public static final byte[] ERROR_HEADER = head(0xDB);
    public static final byte[] errorHeader = ERROR_HEADER;
    public static final byte[] PRINT_ERROR_HEADER = ERROR_HEADER;
    public static final byte[] ERROR_RESPONSE_HEADER = ERROR_HEADER;
    public static final byte[] ERROR_REPORT_HEADER = ERROR_HEADER;

    /**
     * 压缩数据页码上报 55 55 88
     */
    public static final byte[] COMPRESS_PAGE_NUMBER_RESPONSE = head(0x88);

    /**
     * 页码上报 55 55 B3
     */
    public static final byte[] PAGE_NUMBER_HEADER = head(0xB3);
    public static final byte[] pageNumberHeader = PAGE_NUMBER_HEADER;
    public static final byte[] PAGE_PROGRESS_HEADER = PAGE_NUMBER_HEADER;
    public static final byte[] PAGE_NUMBER_RESPONSE_HEADER = PAGE_NUMBER_HEADER;
    public static final byte[] WAIT_PAGE_NUMBER_RESPONSE = PAGE_NUMBER_HEADER;
    public static final byte[] PRINT_END_PAGE_NUMBER_RESPONSE = PAGE_NUMBER_HEADER;
    public static final byte[] CANCEL_PAGE_NUMBER_RESPONSE = PAGE_NUMBER_HEADER;
    //endregion

    //region 连接
    public static final byte[] CONNECT = frame(0xC1, 0x01);
    public static final byte[] CONNECT_PROTOCOL_RESPONSE = head(0xC2);
    public static final byte[] CONNECT_SUCCESS = frame(0xC2, 0x01);
    public static final byte[] connectSigA = CONNECT_SUCCESS;
    public static final byte[] CONNECT_SUCCESS_SECOND = frame(0xC2, 0x02);
    public static final byte[] connectSigB = CONNECT_SUCCESS_SECOND;
    public static final byte[] CONNECT_SUCCESS_THIRD = frame(0xC2, 0x03);
    public static final byte[] connectSigC = CONNECT_SUCCESS_THIRD;
    public static final byte[] CONNECT_OTHER_SUCCESS = frame(0xC2, 0x04);
    public static final byte[] firmwareErrorSig = CONNECT_OTHER_SUCCESS;
    /**
     * 连接应答：忙碌
     */
    public static final byte[] busySig = frame(0xC2, 0x05);
    public static final byte[] CONNECT_REFUSE = frame(0xC2, 0x00);

    public static final byte[] GET_PRINTER_STATUS = frame(0xB4, 0x01);
    public static final byte[] PRINTER_STATUS_RESPONSE = head(0xB5);
    public static final byte[] GET_PRINTER_CONFIG = frame(0xAE, 0x01);
    public static final byte[] PRINTER_CONFIG_RESPONSE = head(0xAF);
    public static final byte[] configHeader = PRINTER_CONFIG_RESPONSE;
    public static final byte[] GET_PRINTER_INFORMATION = frame(0xA8, 0x01);
    public static final byte[] PRINTER_INFORMATION_RESPONSE = head(0xA9);
    public static final byte[] printerInfoCmd = PRINTER_INFORMATION_RESPONSE;
    //endregion

    //region 心跳
    public static final byte[] heartbeatCmd = frame(0xDC, 0x01);
    public static final byte[] HEARTBEAT_RESPONSE = head(0xDD);
    public static final byte[] statusCmd = frame(0xDE, 0x01);
    public static final byte[] STATUS_RESPONSE = head(0xDF);
    //endregion

    //region 信息查询应答头（查询指令见 DataGenerator.generateGetPrinterInfoType）
    public static final byte[] DENSITY_HEAD = head(0x41);
    public static final byte[] DENSITY_INSTRUCTION = DENSITY_HEAD;
    public static final byte[] densityCmd = DENSITY_HEAD;
    public static final byte[] GET_DENSITY = DENSITY_HEAD;

    public static final byte[] SPEED_HEAD = head(0x42);
    public static final byte[] SPEED_INSTRUCTION = SPEED_HEAD;
    public static final byte[] GET_SPEED = SPEED_HEAD;

    public static final byte[] LABEL_TYPE_HEAD = head(0x43);
    public static final byte[] LABEL_TYPE_INSTRUCTION = LABEL_TYPE_HEAD;
    public static final byte[] labelTypeCmd = LABEL_TYPE_HEAD;
    public static final byte[] GET_LABEL_TYPE = LABEL_TYPE_HEAD;
    public static final byte[] LABEL_TYPE_SUCCESS_HEAD = LABEL_TYPE_HEAD;

    public static final byte[] LANGUAGE_INSTRUCTION = head(0x46);
    public static final byte[] languageCmd = LANGUAGE_INSTRUCTION;
    public static final byte[] GET_LANGUAGE = LANGUAGE_INSTRUCTION;

    public static final byte[] GET_AUTO_SHUTDOWN_TIME = head(0x47);
    public static final byte[] autoShutDownTimeCmd = GET_AUTO_SHUTDOWN_TIME;

    public static final byte[] printerTypeCmd = head(0x48);

    public static final byte[] SOFTWARE_VERSION_INSTRUCTION = head(0x49);
    public static final byte[] softwareVersionCmd = SOFTWARE_VERSION_INSTRUCTION;
    public static final byte[] GET_SOFTWARE_VERSION = SOFTWARE_VERSION_INSTRUCTION;

    public static final byte[] ELECTRICITY_INSTRUCTION = head(0x4A);
    public static final byte[] electricityCmd = ELECTRICITY_INSTRUCTION;
    public static final byte[] GET_ELECTRICITY = ELECTRICITY_INSTRUCTION;

    public static final byte[] SN_INSTRUCTION = head(0x4B);
    public static final byte[] snCmd = SN_INSTRUCTION;
    public static final byte[] GET_SN = SN_INSTRUCTION;
    public static final byte[] PRINTER_SN_HEAD = SN_INSTRUCTION;

    public static final byte[] HARDWARE_VERSION_INSTRUCTION = head(0x4C);
    public static final byte[] hardwareVersionCmd = HARDWARE_VERSION_INSTRUCTION;
    public static final byte[] GET_HARDWARE_VERSION = HARDWARE_VERSION_INSTRUCTION;

    public static final byte[] BLUETOOTH_ADDRESS_INSTRUCTION = head(0x4D);
    public static final byte[] bluetoothAddressCmd = BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] GET_BLUETOOTH_ADDRESS = BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] BLUETOOTH_ADDRESS_HEAD = BLUETOOTH_ADDRESS_INSTRUCTION;

    public static final byte[] PRINT_MODE_HEAD = head(0x4E);

    public static final byte[] AREA_CODE_INSTRUCTION = head(0x4F);
    public static final byte[] areaCodeCmd = AREA_CODE_INSTRUCTION;
    public static final byte[] GET_AREA_CODE = AREA_CODE_INSTRUCTION;
    //endregion

    //region 语音
    public static final byte[] VOICE_STATE_RESPONSE = head(0x59);
    public static final byte[] DEVICE_VOICE_HEAD = {0x55, 0x55, 0x59, 0x03, 0x02, 0x02};
    public static final byte[] DEVICE_VOICE_INSTRUCTION = DEVICE_VOICE_HEAD;
    public static final byte[] deviceVoiceCmd = DEVICE_VOICE_HEAD;
    public static final byte[] GET_DEVICE_VOICE = DEVICE_VOICE_HEAD;
    public static final byte[] BLUETOOTH_VOICE_HEAD = {0x55, 0x55, 0x59, 0x03, 0x02, 0x01};
    public static final byte[] BLUETOOTH_VOICE_INSTRUCTION = BLUETOOTH_VOICE_HEAD;
    public static final byte[] bluetoothVoiceCmd = BLUETOOTH_VOICE_HEAD;
    public static final byte[] GET_BLUETOOTH_VOICE = BLUETOOTH_VOICE_HEAD;
    public static final byte[] DEVICE_VOICE_SET_SUCCESS = frame(0x59, 0x01, 0x02, 0x01);
    public static final byte[] DEVICE_VOICE_SET_REFUSE = frame(0x59, 0x01, 0x02, 0x00);
    public static final byte[] BLUETOOTH_VOICE_SET_SUCCESS = frame(0x59, 0x01, 0x01, 0x01);
    public static final byte[] BLUETOOTH_VOICE_SET_REFUSE = frame(0x59, 0x01, 0x01, 0x00);
    //endregion

    //region 设置应答
    public static final byte[] KEY_FUNCTION_RESPONSE = head(0x0A);
    public static final byte[] KEY_FUNCTION_SET_SUCCESS = frame(0x0A, 0x01);
    public static final byte[] KEY_FUNCTION_SET_REFUSE = frame(0x0A, 0x00);
    public static final byte[] PRINTER_TIME_RESPONSE = head(0x08);
    public static final byte[] PRINTER_TIME_SET_SUCCESS = frame(0x08, 0x01);
    public static final byte[] PRINTER_TIME_SET_REFUSE = frame(0x08, 0x00);
    public static final byte[] PRINT_QUALITY_RESPONSE = head(0x0E);
    public static final byte[] DENSITY_SET_SUCCESS = frame(0x22, 0x01);
    public static final byte[] DENSITY_SET_REFUSE = frame(0x22, 0x00);
    public static final byte[] SPEED_SET_SUCCESS = frame(0x23, 0x01);
    public static final byte[] SPEED_SET_REFUSE = frame(0x23, 0x00);
    public static final byte[] LABEL_SET_SUCCESS = frame(0x24, 0x01);
    public static final byte[] LABEL_SET_REFUSE = frame(0x24, 0x00);
    public static final byte[] LANGUAGE_SET_SUCCESS = frame(0x27, 0x01);
    public static final byte[] LANGUAGE_SET_REFUSE = frame(0x27, 0x00);
    public static final byte[] AUTO_SHUTDOWN_SET_SUCCESS = frame(0x28, 0x01);
    public static final byte[] AUTO_SHUTDOWN_SET_REFUSE = frame(0x28, 0x00);
    public static final byte[] RESET_PRINTER = frame(0x2A, 0x01);
    public static final byte[] RESET_SUCCESS = frame(0x2B, 0x01);
    public static final byte[] RESET_REFUSE = frame(0x2B, 0x00);
    public static final byte[] PRINT_MODE_ONE = frame(0x2C, 0x01);
    public static final byte[] PRINT_MODE_TWO = frame(0x2C, 0x02);
    public static final byte[] PRINT_MODE_SET_SUCCESS = frame(0x2D, 0x01);
    public static final byte[] PRINT_MODE_SET_REFUSE = frame(0x2D, 0x00);
    public static final byte[] LABEL_MATERIAL_SET_SUCCESS = frame(0x2E, 0x01);
    public static final byte[] LABEL_MATERIAL_SET_REFUSE = frame(0x2E, 0x00);
    public static final byte[] VOLUME_SET_SUCCESS = frame(0x2F, 0x01);
    public static final byte[] VOLUME_SET_REFUSE = frame(0x2F, 0x00);
    public static final byte[] ANTI_SET_SUCCESS = frame(0x30, 0x01);
    public static final byte[] ANTI_SET_REFUSE = frame(0x30, 0x00);
    public static final byte[] CALIBRATION_SET_SUCCESS = frame(0x8F, 0x01);
    public static final byte[] CALIBRATION_SET_REFUSE = frame(0x8F, 0x00);
    //endregion

    //region 打印
    public static final byte[] PRINT_START = frame(0x01, 0x01);
    public static final byte[] PRINT_START_SUCCESS = frame(0x02, 0x01);
    public static final byte[] PRINT_START_WAIT = frame(0x02, 0x00);
    public static final byte[] PAGE_START = frame(0x03, 0x01);
    public static final byte[] PAGE_START_SUCCESS = frame(0x04, 0x01);
    public static final byte[] PAGE_START_WAIT = frame(0x04, 0x00);
    public static final byte[] PAGE_NUMBER_RESPONSE = frame(0x06, 0x01);
    public static final byte[] PAGE_SIZE_RESPONSE = frame(0x14, 0x01);
    public static final byte[] PAGE_SIZE_V2_RESPONSE = PAGE_SIZE_RESPONSE;
    public static final byte[] PRINT_QUANTITY_RESPONSE = frame(0x16, 0x01);
    public static final byte[] MARGIN_TOP_RESPONSE = frame(0x1F, 0x01);
    public static final byte[] ALLOW_PRINT_CLEAR = frame(0x20, 0x01);
    public static final byte[] ALLOW_PRINT_CLEAR_SUCCESS = frame(0x21, 0x01);
    public static final byte[] PAUSE_RESUME_RESPONSE = frame(0xA7, 0x01);
    public static final byte[] WAIT_PAGE_NUMBER = frame(0xB2, 0x01);
    public static final byte[] QUERY_PRINTER_FREE = frame(0xC3, 0x01);
    public static final byte[] PRINTER_FREE_RESPONSE = frame(0xC4, 0x01);

    public static final byte[] CANCEL_PRINT = frame(0xCF, 0x01);
    public static final byte[] CMD_CANCEL_PRINT = CANCEL_PRINT;
    public static final byte[] cancelCmd = CANCEL_PRINT;
    public static final byte[] CANCEL_PRINT_SUCCESS = frame(0xD0, 0x01);
    public static final byte[] CANCEL_PRINT_WAIT = frame(0xD0, 0x00);

    public static final byte[] PAGE_END = frame(0xE3, 0x01);
    public static final byte[] CMD_END_PAGE = PAGE_END;
    public static final byte[] PAGE_END_SUCCESS = frame(0xE4, 0x01);
    public static final byte[] PAGE_END_WAIT = frame(0xE4, 0x00);

    public static final byte[] PRINT_END = frame(0xF3, 0x01);
    public static final byte[] CMD_END_PRINT = PRINT_END;
    public static final byte[] PRINT_END_SUCCESS = frame(0xF4, 0x01);
    public static final byte[] PRINT_END_WAIT = frame(0xF4, 0x00);

    public static final byte[] CODE_CHECK_RESPONSE = head(0xC8);
    /**
     * 每段（200 行）数据的接收应答：55 55 D3 03 段号高 段号低 状态（1 已收到，3 需重发）
     */
    public static final byte[] CHECK_DATA_RESPONSE = head(0xD3);
    //endregion

    //region RFID、历史、日志等
    public static final byte[] ANTI_FAKE_END = frame(0x0C, 0x00);
    public static final byte[] GET_RFID_INFO = frame(0x1A, 0x01);
    public static final byte[] RFID_INFO_RESPONSE = head(0x1B);
    public static final byte[] RFID_INFO_PENDING = frame(0x1B, 0x00);
    public static final byte[] GET_RFID2_INFO = frame(0x1C, 0x01);
    public static final byte[] RFID2_INFO_RESPONSE = head(0x1D);
    public static final byte[] RFID2_INFO_PENDING = frame(0x1D, 0x00);
    public static final byte[] HISTORY_PAGE_RESPONSE = head(0x53);
    public static final byte[] HISTORY_END_RESPONSE = frame(0x54, 0x01);
    public static final byte[] GET_TEST_PAGE = frame(0x5A, 0x01);
    public static final byte[] TEST_PAGE_RESPONSE = head(0x5B);
    public static final byte[] GET_PAPER_INFO = frame(0x5C, 0x01);
    public static final byte[] PAPER_INFO_RESPONSE = head(0x5D);
    public static final byte[] GET_VOLUME_LEVEL = frame(0x5E, 0x01);
    public static final byte[] VOLUME_LEVEL_RESPONSE = head(0x5F);
    public static final byte[] GET_PRINTER_LOG = frame(0x60, 0x01);
    public static final byte[] PRINTER_LOG_RESPONSE = head(0x61);
    public static final byte[] PRINTER_LOG_END = frame(0x61, 0x00);
    public static final byte[] WRITE_RFID_SUCCESS = frame(0x71, 0x01);
    public static final byte[] WRITE_RFID_WAIT = frame(0x71, 0x00);
    public static final byte[] GET_RFID_SUCCESS_TIMES = frame(0x94, 0x01);
    public static final byte[] RFID_SUCCESS_TIMES_RESPONSE = head(0x95);
    //endregion

    //region WiFi
    public static final byte[] GET_WIFI_CONFIG = frame(0x90, 0x01);
    public static final byte[] WIFI_CONFIG_RESPONSE = head(0x91);
    public static final byte[] WIFI_CONFIG_HEAD = WIFI_CONFIG_RESPONSE;
    public static final byte[] SET_WIFI_HEADER = head(0x92);
    public static final byte[] SET_WIFI_SUCCESS = frame(0x93, 0x01);
    public static final byte[] SET_WIFI_FAILURE = frame(0x93, 0x00);
    /**
     * 局域网发现（UDP 3289）指令头
     */
    public static final byte[] ipDataHeader = head(0x7A);
    /**
     * 局域网发现应答：55 55 7B 长度 打印机名称 校验 AA AA，打印机地址即应答的来源地址
     */
    public static final byte[] IP_DATA_RESPONSE = head(0x7B);
    //endregion

    //region 固件升级（未加校验的指令体：指令、长度、数据）
    public static final byte[] UPDATE_SUCCESS = frame(0x9C, 0x01);
    public static final byte[] UPDATE_FAILURE = frame(0x9C, 0x00);
    public static final byte[] CRC_VALUE_REQUEST = {(byte) 0xFA, 0x01, 0x01};
    public static final byte[] UPGRADE_CRC_REQUEST = CRC_VALUE_REQUEST;
    public static final byte[] CRC_UPDATE_SUCCESS = {(byte) 0xFA, 0x01, 0x02};
    public static final byte[] UPGRADE_FINISHED_RESPONSE = CRC_UPDATE_SUCCESS;
    public static final byte[] CRC_UPDATE_SUCCESS_ACK = {(byte) 0xFB, 0x01, 0x02};
    public static final byte[] UPGRADE_FINISHED_ACK = CRC_UPDATE_SUCCESS_ACK;
    public static final byte[] CRC_UPDATE_FAILURE = {(byte) 0xFA, 0x01, 0x03};
    public static final byte[] UPGRADE_DATA_ERROR_RESPONSE = CRC_UPDATE_FAILURE;
    //endregion

    //region 状态
    /**
     * 打印过程中出现通讯或打印机异常
     */
    public static boolean communicationLost = false;

    /**
     * 心跳返回的打印机状态
     */
    public static HeartStatus heartStatus = new HeartStatus();

    public static final ErrorCodes errorCodes = new ErrorCodes();

    /**
     * 打印错误分类（错误码为 code << 8）
     */
    public static class ErrorCodes {
        /**
         * 可暂停后恢复的错误：无
         */
        public boolean isPauseError(int error) {
            return false;
        }

        /**
         * 不结束打印任务的错误（19、30）
         */
        public boolean isKeepJobError(int error) {
            int code = error >> 8;
            return code == 19 || code == 30;
        }
    }
    //endregion

    /**
     * 55 55 cmd
     */
    public static byte[] head(int cmd) {
        return new byte[]{0x55, 0x55, (byte) cmd};
    }

    /**
     * 55 55 cmd len payload xor AA AA
     */
    public static byte[] frame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        byte xor = (byte) (cmd ^ payload.length);
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            xor ^= (byte) payload[i];
        }
        frame[4 + payload.length] = xor;
        frame[5 + payload.length] = (byte) 0xAA;
        frame[6 + payload.length] = (byte) 0xAA;
        return frame;
    }
}
