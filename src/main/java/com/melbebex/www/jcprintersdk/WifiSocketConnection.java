/*
 * Holds a TCP connection to a printer at a host and port, reached over Wi-Fi. isOpened is the
 * method that actually connects and fetches the streams. open and isAvailable only report whether
 * that connection is usable. close releases everything and clears the fields, whereas reset only
 * closes them and leaves the references in place.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WifiSocketConnection extends PrinterConnection {

    public final static String TAG = "WifiSocketConnection";
    public String host;
    public int port;
    /**
     * Static, so one socket is shared by every instance, while each instance keeps its own
     * streams, host and port.
     */
    public static Socket socket;
    public int timeout;
    public InputStream inputStream;
    public OutputStream outputStream;

    public WifiSocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
        // Connect timeout in milliseconds (8 seconds), used by isOpened.
        this.timeout = 8000;
    }

    @Override
    public boolean open(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Makes no connection; true only after isOpened has connected and while Wi-Fi is enabled.
        return wifiManager != null && wifiManager.isWifiEnabled() && isAvailable();
    }

    @Override
    public boolean isAvailable() {
        if (socket != null && socket.isConnected() && outputStream != null && inputStream != null) {
            try {
                // On a socket closed by reset, isConnected still reports true, so this call
                // throwing SocketException is what makes the check fail.
                socket.getKeepAlive();
                return true;
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isOpened() {

        Logger.info(TAG, "createSocket", "创建socket");

        // Connects only when no live socket exists; with one already open the method returns
        // false, so false here does not mean disconnected.
        if(socket == null || socket.isClosed() || !socket.isConnected()) {
            socket = new Socket();
            try {
                socket.bind(null);
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(host, port), timeout);
                if (!socket.isConnected()) {
                    return false;
                }

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }

            return outputStream != null && inputStream != null;
        }
        return false;
    }

    @Override
    public void close() {
        Logger.info(TAG, "closeSocket", "销毁socket");
        try {
            if(outputStream != null){
                outputStream.close();
                outputStream = null;
            }

            if(inputStream != null){
                inputStream.close();
                inputStream = null;
            }

            if(socket != null){
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        // Closes without nulling, so a later isOpened sees isClosed and builds a new socket.
        try {
            Logger.log(TAG, "onlyCloseSocket", "断开连接");
            if(outputStream != null){
                outputStream.close();
            }
            if(inputStream != null){
                inputStream.close();
            }
            if(socket != null){
                socket.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public Socket getSocket() {
        return socket;
    }
}
