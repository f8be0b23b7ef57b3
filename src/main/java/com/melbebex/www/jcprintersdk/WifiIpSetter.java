/*
 * Holds a UDP socket, a packet built from ipDataHeader and getIpEnd and addressed to port 3289 of
 * the printer, and a 50-byte receive packet. It also holds volatile sending and listening flags
 * that other threads can read and set. It does no sending or receiving itself.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiIpSetter {


    public volatile boolean sending;
    public volatile boolean listening;

    public DatagramSocket socket;
    public DatagramPacket ipPacket;
    public DatagramPacket receivePacket;

    /**
     * Starts with listening true and sending false. The send payload is built once here, so later
     * IP data needs a new object.
     */
    public WifiIpSetter(DatagramSocket socket, InetAddress printerAddress) {
        this.socket = socket;
        setListening(true);

        // DatagramSocket.receive truncates any reply longer than 50 bytes to fit this buffer.
        byte[] receiveBuffer = new byte[50];
        byte[] sendData = InstructionSetWiFi.insertIpData(PrinterConstants.ipDataHeader, InstructionSetWiFi.getInstance().getIpEnd());
        ipPacket = new DatagramPacket(sendData, sendData.length, printerAddress, 3289);
        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Only clears the field; getSocket returns null afterwards.
     */
    public void closeSocket() {
        socket = null;
    }

    public DatagramPacket getReceivePacket() {
        return receivePacket;
    }

    public DatagramPacket getIpPacket() {
        return ipPacket;
    }
}
