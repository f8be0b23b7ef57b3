/*
 * Each test scripts the printer's replies on a FakeLink, calls one DataSend method, and checks one
 * of three things: the returned code, the errorCode of the thrown JCPrinter.PrinterException, or
 * the exact bytes written. FakeLink hands out one queued reply for each request written. A method
 * that sends more than once therefore needs one reply queued per send, and each new scenario
 * builds a fresh link.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Request frames and the classification of the printer's replies, over in-memory streams.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSendTest {

    /**
     * Sends density 3 and returns the code that the scripted reply maps to.
     */
    private static int density(byte[] reply) {
        FakeLink link = new FakeLink().reply(reply);
        return DataSend.printerDensitySetterInstructionSend(3, link.out, link.in, null, false);
    }

    @Test
    public void setterRepliesAreClassified() {
        // Success gives 0, a refusal -1, a failure reply -3 and a busy reply -2.
        assertEquals(0, density(PrinterConstants.DENSITY_SET_SUCCESS));
        assertEquals(-1, density(PrinterConstants.DENSITY_SET_REFUSE));
        assertEquals(-3, density(PrinterConstants.FAILURE_RESPONSE));
        assertEquals(-2, density(PrinterConstants.BUSY_RESPONSE));
    }

    @Test
    public void setterFrameCarriesXorOfCommandLengthAndValue() {
        FakeLink link = new FakeLink().reply(PrinterConstants.DENSITY_SET_SUCCESS);
        DataSend.printerDensitySetterInstructionSend(3, link.out, link.in, null, false);
        // Frame layout: header 55 55, command 0x21, length 1, value 3, checksum, tail AA AA. The
        // checksum is 0x21 ^ 0x01 ^ 0x03 = 0x23.
        assertArrayEquals(new byte[]{0x55, 0x55, 0x21, 0x01, 0x03, 0x23, (byte) 0xAA, (byte) 0xAA}, link.written.toByteArray());
    }

    @Test
    public void wifiCredentialsGoInOneFrameAndTheReplyDecides() {
        FakeLink link = new FakeLink().reply(PrinterConstants.SET_WIFI_SUCCESS);
        // Credentials "ab" and "12" go in one request; the boolean comes from the reply alone.
        assertTrue(DataSend.printerSetterWifiNameAndWifiPasswordSend(link.out, link.in, "ab", "12"));
        byte[] frame = link.written.toByteArray();
        // The expected checksum is recomputed over the command, the length and the data. The range
        // runs from index 2 and stops before the checksum and the two tail bytes (frame.length -
        // 3).
        byte xor = 0;
        for (int i = 2; i < frame.length - 3; i++) {
            xor ^= frame[i];
        }
        // Length 6 = 1 + 2 + 1 + 2, that is the name and the password each preceded by its byte
        // count. The checksum works out to 0x94: 'a' ^ 'b' and '1' ^ '2' are both 0x03 and cancel,
        // as do the two 0x02 counts, leaving 0x92 ^ 0x06.
        assertArrayEquals(new byte[]{0x55, 0x55, (byte) 0x92, 0x06, 0x02, 'a', 'b', 0x02, '1', '2', xor, (byte) 0xAA, (byte) 0xAA}, frame);

        // The first link's only reply has been used, so the failure case needs a new link.
        link = new FakeLink().reply(PrinterConstants.SET_WIFI_FAILURE);
        assertFalse(DataSend.printerSetterWifiNameAndWifiPasswordSend(link.out, link.in, "ab", "12"));
    }

    @Test
    public void connectRepliesAreClassified() {
        // A connect reply maps as success 0, busy -2 and refusal -1, the same codes the setters
        // use.
        FakeLink link = new FakeLink().reply(PrinterConstants.CONNECT_SUCCESS_THIRD);
        assertEquals(0, DataSend.printerConnectInstructionSend(link.out, link.in, null, false));
        link = new FakeLink().reply(PrinterConstants.BUSY_RESPONSE);
        assertEquals(-2, DataSend.printerConnectInstructionSend(link.out, link.in, null, false));
        link = new FakeLink().reply(PrinterConstants.CONNECT_REFUSE);
        assertEquals(-1, DataSend.printerConnectInstructionSend(link.out, link.in, null, false));
    }

    /**
     * Returns the errorCode of the exception that printStartInstructionSend must throw. fail
     * throws AssertionError if the call returns normally, so the final return only satisfies the
     * compiler.
     */
    private static int printStartError(byte[] reply) {
        FakeLink link = new FakeLink().reply(reply);
        try {
            DataSend.printStartInstructionSend(link.out, link.in);
            fail("expected a printer exception");
        } catch (JCPrinter.PrinterException e) {
            return e.errorCode;
        }
        return 0;
    }

    @Test
    public void printStartFailsOnBusyOrErrorReport() {
        FakeLink link = new FakeLink().reply(PrinterConstants.PRINT_START_SUCCESS);
        // Print start returns 0 on success but throws on busy or on an error report instead of
        // returning a code.
        assertEquals(0, DataSend.printStartInstructionSend(link.out, link.in));
        // Busy maps to 2306, which is 0x0902.
        assertEquals(2306, printStartError(PrinterConstants.BUSY_RESPONSE));
        // An error report carrying 3 becomes 3 << 8 = 768: the reported number in the high byte
        // and 0 in the low byte.
        assertEquals(3 << 8, printStartError(DataGenerator.generateAbnormalResponse(3)));
    }

    @Test
    public void pageEndWaitsThenSucceedsAndMapsErrorsToThePageEnd() {
        // The first reply asks the caller to wait and the second reports success. The method must
        // therefore send PAGE_END again after the wait reply.
        FakeLink link = new FakeLink().reply(PrinterConstants.PAGE_END_WAIT).reply(PrinterConstants.PAGE_END_SUCCESS);
        assertEquals(0, DataSend.printPageEndInstructionSend(3, link.out, link.in, null));
        // Exactly two PAGE_END frames written proves one resend, with no extra request after the
        // success reply.
        assertArrayEquals(FakeLink.concat(PrinterConstants.PAGE_END, PrinterConstants.PAGE_END), link.written.toByteArray());

        // An error report carrying 6 is sent in reply to the page end.
        link = new FakeLink().reply(DataGenerator.generateAbnormalResponse(6));
        try {
            DataSend.printPageEndInstructionSend(3, link.out, link.in, null);
            fail("expected a printer exception");
        } catch (JCPrinter.PrinterException e) {
            // 1544 is 0x0608: the reported 6 in the high byte with 8 in the low byte. For print
            // start, a report of 3 gave 0x0300, with 0 in the low byte.
            assertEquals(1544, e.errorCode);
        }
    }
}
