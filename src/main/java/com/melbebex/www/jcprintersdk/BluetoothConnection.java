/*
 * Bluetooth serial link to one printer, exposing the socket's streams to the printer layer. The
 * constructor resolves the remote device from a MAC address. open only checks that the adapter is
 * enabled; isOpened is what creates and connects the RFCOMM socket and captures both streams.
 * socket and device are static, so all instances share them and the latest constructor call
 * decides which device isOpened connects to.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends PrinterConnection {
  /**
   * Shared by every instance; reset closes it but keeps the reference, while close also sets it to
   * null.
   */
  public static BluetoothSocket socket;
  public OutputStream outputStream;
  public InputStream inputStream;

  public static BluetoothDevice device;

  public BluetoothConnection(String address) {
    String tag = "BluetoothDeviceAttribut";
    String method = "createSocket";
    Logger.log(tag,method,"开始连接mac："+"   传入的mac："+address);
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
  }

  /**
   * The standard Serial Port Profile UUID used for the RFCOMM socket.
   */
  public static UUID getSppUuid() {
      return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  }

  /**
   * Makes no connection and returns true only when the default adapter is on.
   */
  @Override
  public boolean open(Context context) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (!adapter.isEnabled()) {
      return false;
    }
    return true;
  }

  /**
   * Builds an insecure RFCOMM socket, waits 200 ms, connects and takes both streams. On an
   * exception it logs, closes the socket and clears it. The result is true when both stream fields
   * are non-null.
   */
  @Override
  public boolean isOpened() {
    long start = System.currentTimeMillis();
    boolean conn_result = false;
    try {
      String tag = "BluetoothDeviceAttribut";
      String method = "createSocket";
      Logger.log(tag,method,"开始连接mac："+device.getName()+"   mac："+device.getAddress()+"   线程Id："+Thread.currentThread().getId());
      Logger.log(tag,method,"开始连接时间戳："+start);
      socket = device.createInsecureRfcommSocketToServiceRecord(getSppUuid());
      Thread.sleep(200);
      socket.connect();
      if (socket.isConnected()) {
        Logger.log(tag,method,"连接成功耗时"+(System.currentTimeMillis()-start));
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
      } else {
        return false;
      }
    } catch (Exception e) {
      try {
        String tag = "BluetoothDeviceAttribut";
        String method = "createSocket";
        Logger.log(tag,method,"连接失败"+e.getMessage());
        socket.close();
        socket = null;
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
    if (outputStream != null && inputStream != null) conn_result = true;
    String tag = "BluetoothDeviceAttribut";
    String method = "createSocket";
    long endTime = System.currentTimeMillis()-start;
    Logger.log(tag,method,"连接成功总耗时："+endTime+"   结果isSuccess："+conn_result);
    return conn_result;
  }

  @Override
  public InputStream getInputStream() {
    return inputStream;
  }

  @Override
  public OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * After reset the streams are null, so this returns false even though the socket reference
   * remains.
   */
  @Override
  public boolean isAvailable() {
    return socket != null && socket.isConnected() && outputStream != null && inputStream != null;
  }

  /**
   * The finally block nulls both streams even when a close throws.
   */
  @Override
  public void reset() {
    String tag = "BluetoothDeviceAttribut";
    String method = "onlyCloseSocket";
    try {
      Logger.log(tag,method,"断开连接");
      if (outputStream != null) {
        outputStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
      if (socket != null) {
        socket.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      outputStream = null;
      inputStream = null;
    }
  }

  @Override
  public void close() {
    String tag = "BluetoothDeviceAttribut";
    String method = "closeSocket";
    Logger.log(tag,method,"断开连接");
    try {
      if (outputStream != null) {
        outputStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
      if (socket != null) {
          socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      outputStream = null;
      inputStream = null;
      socket = null;
    }
  }
}
