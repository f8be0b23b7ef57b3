/*
 * Drives DataCheck's reply parsers with FakeLink and with fixed byte arrays built by
 * PrinterConstants.frame. In the first test a model-id request goes out through DataSend; its
 * reply comes back as two reads with stray bytes in front, and the collected bytes pass through
 * parseContainHeadData and then checkPrinterType. The other tests call the parsers directly on a
 * frame one byte short, on info, status and version replies, and on a buffer that
 * IxlebexSppPacket.parse must cut into packets.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melbebex.www.jcprintersdk.PrinterConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reply parsers on frames split across reads and with stray bytes in front.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCheckTest {

    @Test
    public void modelIdFromReplySplitAcrossReadsAfterStrayBytes() {
        // A reply frame with command byte 0x48 and the two data bytes 03 07.
        byte[] reply = PrinterConstants.frame(0x48, 0x03, 0x07);
        // One reply in two reads: stray bytes 00 13 plus the first five frame bytes, then the rest
        // of the frame. The reader has to go on reading after the first chunk and skip the stray
        // prefix.
        FakeLink link = new FakeLink().reply(
                FakeLink.concat(new byte[]{0x00, 0x13}, java.util.Arrays.copyOf(reply, 5)),
                java.util.Arrays.copyOfRange(reply, 5, reply.length));
        // Writing the request releases the queued reply from FakeLink, and the call returns the
        // raw bytes it read.
        byte[] data = DataSend.printerTypeGetterInstructionSend(link.out, link.in, PrinterConstants.printerTypeCmd, 8, null, false);
        // 775 is 0x0307, that is 3 * 256 + 7, so the two data bytes are expected to be read high
        // byte first.
        assertEquals(775, DataCheck.checkPrinterType(DataCheck.parseContainHeadData(data, PrinterConstants.printerTypeCmd)));
    }

    @Test
    public void incompleteFrameIsNotParsed() {
        byte[] reply = PrinterConstants.frame(0x48, 0x03, 0x07);
        // With the frame's last byte gone, the parser must return null rather than a value from
        // the partial frame.
        assertNull(DataCheck.parseContainHeadData(java.util.Arrays.copyOf(reply, reply.length - 1), PrinterConstants.printerTypeCmd));
    }

    @Test
    public void infoValueOrStatusOfTheReply() {
        // The stray 55 01 in front starts like a frame header; the parser must still find the 0x41
        // frame and return its data byte, 3.
        byte[] density = FakeLink.concat(new byte[]{0x55, 0x01}, PrinterConstants.frame(0x41, 0x03));
        assertEquals(3, DataCheck.checkPrinterInfo(0, density));
        // Status replies come back as negative codes: failure gives -3 and error gives -2, so they
        // can't be mistaken for a value of 0 or more.
        assertEquals(-3, DataCheck.checkPrinterInfo(0, PrinterConstants.FAILURE_RESPONSE));
        assertEquals(-2, DataCheck.checkPrinterInfo(0, PrinterConstants.ERROR_RESPONSE));
        // Data bytes 01 05 are expected as "1.05": the first byte before the dot, the second
        // written with two digits.
        assertEquals("1.05", DataCheck.checkPrinterSoftWareVersion(
                DataCheck.parseContainHeadData(PrinterConstants.frame(0x49, 0x01, 0x05), PrinterConstants.GET_SOFTWARE_VERSION), false));
    }

    @Test
    public void packetsAreCutFromNoiseAndAPartialTailIsLeft() {
        // Two frames: 0xE0 with data 00 02, and 0xF4 with data 01.
        byte[] progress = PrinterConstants.frame(0xE0, 0x00, 0x02);
        byte[] done = PrinterConstants.frame(0xF4, 0x01);
        // Noise 01 55 in front, then the two frames, then 55 55 E0 02: a header, command and
        // length with no data, checksum or tail after them.
        byte[] buffer = FakeLink.concat(new byte[]{0x01, 0x55}, progress, done, new byte[]{0x55, 0x55, (byte) 0xE0, 0x02});
        IxlebexSppPacket[] packets = IxlebexSppPacket.parse(buffer);
        // Only the two complete frames count; the unfinished tail yields no packet.
        assertEquals(2, packets.length);
        assertEquals((byte) 0xE0, packets[0].getCommandWord());
        // getData() holds the data bytes, so index 1 is the 0x02 of 00 02.
        assertEquals(2, packets[0].getData()[1]);
        assertEquals((byte) 0xF4, packets[1].getCommandWord());
    }
}
