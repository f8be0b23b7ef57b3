/*
 * Reads the printer's Wi-Fi configuration reply and returns the text that follows the Wi-Fi
 * header, or "-1" when the header is absent or the length is too small.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * wifi配置返回
 */
public class WifiConfigInfoGetter extends PrinterInfoReader {
    @Override
    public String getWifiConfig(OutputStream os, InputStream is, Callback callback) {
        byte[] bytes = DataSend.getConfigurationWifi(os,is);
        int index = DataResloveUtil.getByteIndexOf(bytes,PrinterConstants.WIFI_CONFIG_HEAD);
        // The byte three past the header start holds the text length, and the text begins one byte
        // later: a header at 5 with length byte 8 gives bytes 9 to 16. Lengths of 0 or 1, and
        // bytes above 127 (negative as signed), give "-1".
        if (index != -1 && bytes[index + 3] > 1){
            // Decoded with the platform default charset.
            return new String(bytes,index + 4,bytes[index + 3]);
        }
        return "-1";
    }
}
