/*
 * Builds the RFID parameter map used when the paper details cannot be read. The three text fields
 * are empty and the four numeric fields hold one status code.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

/**
 * RFID 参数的默认值
 */
public class RfidDataUtil {

    /**
     * 拿不到 RFID 参数时的默认值
     * @param isFailed true 获取失败（-1），false 不支持（-3）
     */
    public static HashMap<String, Object> getDefaultRfidParam(boolean isFailed) {
        // -1 marks a failed read and -3 an unsupported one; the same code fills all four numeric
        // fields.
        int state = isFailed ? -1 : -3;
        HashMap<String, Object> hashMap = new HashMap<>(7);
        hashMap.put("RfidUuid", "");
        hashMap.put("RfidBarCode", "");
        hashMap.put("RfidBatchSerialNumber", "");
        hashMap.put("RfidAllPaperMetres", state);
        hashMap.put("RfidUsedPaperMetres", state);
        hashMap.put("RfidConsumablesType", state);
        hashMap.put("RfidDefaultState", state);
        return hashMap;
    }
}
