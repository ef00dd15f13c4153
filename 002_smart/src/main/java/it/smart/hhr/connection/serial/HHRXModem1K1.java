/*
 * Runs XModem transfers over a serial port's raw streams and presents them as ordinary streams.
 * Bytes written to getOutputStream are buffered and sent as one padded XModem transfer on flush.
 * Reading getInputStream runs a whole XModem receive whenever the decoded buffer is empty. Both
 * directions share the status field, which xgetchar sets after every byte or timeout and which
 * callers test instead of return values, while Protocol_status tracks the protocol phase. Sending
 * uses CRC or checksum depending on the receiver's first byte, receiving always expects CRC, and
 * closeXM1K swaps the raw port streams back in so that send and receive then bypass the protocol.
 */
package it.smart.hhr.connection.serial;

import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HHRXModem1K1 {

    String saveDatabit;
    int log_nTX = 1;
    int log_nCharRead = 0;
    int log_nBlock = 0;
    /**
     * Receives block numbers as "tx" from xputblock and "rx" from xgetblock; setMonitor replaces
     * it.
     */
    ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);
    InputStream portInputStream = null;
    OutputStream portOuputStream = null;
    OutputStream out;
    InputStream in;
    final int NAK = 0x15;
    final int ACK = 0x06;
    final int SOH = 0x01;
    final int STX = 0x02;
    final int EOT = 0x04;
    final int CAN = 24;
    /**
     * BADNEWS is returned by xgetblock and by xgetchar on timeout, and is also stored in status;
     * GOODNEWS is the status after a good byte or block and the success result of xmodem_tx and
     * xmodem_rx.
     */
    final int BADNEWS = -1;
    final int GOODNEWS = 0;
    //status error
    final int TIMEOUT_ERROR = 1;
    final int CRC_ERROR = 2;
    final int INVBLOCK_ERROR = 3;
    final int NO_SOHSTX_ERROR = 4;
    final int MISSED_BLOCK_ERROR = 5;
    final int SPURIOUSCHAR_ERROR = 6;
    final int RETRY_ERROR = 7;

    final int FALSE = 0;
    final int TRUE = 1;
    /**
     * Milliseconds: the per-byte timeout inside xgetblock and the drain timeout for close and
     * closeXM1K.
     */
    final int WAIT_PERIOD = 1000;
    /**
     * Governs sending only, choosing the SOH (128) or STX (1024) header and the padding unit used
     * by flush; xmodem_rx sizes each block from its own header.
     */
    int BLOCKSIZE = 128;
    boolean enableProtocol = true;
    final int IDLE_RX = 0;
    final int IDLE_TX = 1;
    final int PKT_RX = 2;
    final int PKT_TX = 3;
    final int START_PKT_TX = 4;
    final int START_PKT_RX = 5;
    final int NAK_PKT_RX = 6;
    final int ABORT_PROT = 7;
    /**
     * Set to PKT_TX once the sender's handshake succeeds and to IDLE_RX after EOT is acknowledged;
     * xmodem_rx drives its loop with it and ends in IDLE_TX.
     */
    int Protocol_status = IDLE_TX;
    /**
     * Shared result of the last step: xgetchar, xgetblock and both inner streams overwrite it, so
     * it must be read right after the call it belongs to.
     */
    int status = 0;
    boolean serialEcho = false;

    /**
     * The XModem streams move data through portInputStream and portOuputStream via xgetchar and
     * xputchar; their own wrapped fields are used only for close, mark and skip.
     */
    public HHRXModem1K1(InputStream portInputStream, OutputStream portOuputStream) {
        serialEcho = false;
        BLOCKSIZE = 128;
        this.portInputStream = portInputStream;
        this.portOuputStream = portOuputStream;
        in = new XModem1kInputStream(portInputStream);
        out = new XModem1kOutputStream(portOuputStream);

    }

    /**
     * Only the exact value "1024" selects 1024-byte blocks; any other value for BLOCKSIZE gives
     * 128, other keys are ignored, and the result is always null.
     */
    public String setProperty(String key, String value) {
        if (key.equals("BLOCKSIZE")) {
            if (value.equals("1024")) {
                BLOCKSIZE = 1024;
            } else {
                BLOCKSIZE = 128;
            }
        }
        return null;

    }

    public void setMonitor(ProgressMonitorInterface _monitor) {
        this.monitor = SafeMonitor.getSafeMonitor(_monitor);
    }

    public void open() throws Exception {
    }

    /**
     * Drains pending port bytes and clears the decoded input buffer before swapping, so afterwards
     * getInputStream, getOutputStream, send and receive use the raw port streams with no framing.
     */
    public void closeXM1K() throws Exception {
        xEmptyRxBuf(WAIT_PERIOD);
        in.reset();
        in = portInputStream;
        out = portOuputStream;
    }

    /**
     * Only discards pending input; neither stream is closed.
     */
    public void close() throws Exception {
        xEmptyRxBuf(WAIT_PERIOD);
    }

    public OutputStream getOutputStream() throws IOException {
        return out;

    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    /**
     * Each char goes through write(int), which keeps its low 8 bits. The appended carriage return
     * is what XModem1kInputStream trims to on the other side, and flush is what actually runs the
     * transfer.
     */
    public void send(String cmd) throws Exception {
        final char[] bufOut = (cmd + "\r").toCharArray();
        for (int i = 0; i < bufOut.length; i++) {
            out.write(bufOut[i]);
        }
        out.flush();
    }

    /**
     * The first read may start a full XModem receive; reading continues while more than one
     * decoded byte remains.
     */
    public ByteArrayOutputStream receive() throws Exception {
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        int ch = -1;
        do {
            ch = in.read();
            dataOutputStream.write(ch);
        } while (in.available() > 1);
        System.out.println("countRx: " + countRx);
        // Consumes and drops the final byte, which after read's trimming is the closing carriage
        // return when the data had one.
        in.read();
        return dataOutputStream;
    }

    /**
     * Counts every byte xgetchar takes from the port over this object's life.
     */
    int countRx = 0;

    /**
     * Returns the next port byte with status GOODNEWS, or BADNEWS with status TIMEOUT_ERROR. The
     * wait is always up to 10 seconds plus about msecs more, whatever msecs is.
     */
    int xgetchar(final int msecs) throws IOException {
        boolean exit = false;
        final int timeBase = 10;
        int retry = msecs / timeBase;
        int ch = 0;
        long time = System.currentTimeMillis();
        long timeout = 10000;
        // The first wait is fixed at 10 seconds and polls every 10 ms; msecs only affects the
        // second loop.
        while (System.currentTimeMillis() - time < timeout) {
            if (portInputStream.available() > 0) {
                ch = (int) portInputStream.read();
                status = GOODNEWS;
                countRx++;
                return ch;
            } else {
                try {
                    Thread.sleep(timeBase);
                } catch (Exception ex) {
                    System.out.println("xgetchar Exception");
                    ex.printStackTrace();
                }
            }
        }

        // Polls retry+1 more times: with msecs 1000, retry is 100 and the loop gives up after 101
        // empty polls, roughly another second.
        while (exit == false) {

            if (portInputStream.available() > 0) {
                ch = (int) portInputStream.read();
                status = GOODNEWS;
                countRx++;
                System.out.println("countRx: " + countRx);
                exit = true;
            } else {
                ch = BADNEWS;
                status = TIMEOUT_ERROR;

                try {
                    Thread.sleep(timeBase);
                } catch (Exception ex) {
                    System.out.println("xgetchar Exception");
                    ex.printStackTrace();
                }

                if (retry-- == 0) {
                    exit = true;
                }

            }

        }

        return ch;
    }

    /**
     * Keeps reading while bytes are pending and returns only the last one, so stale bytes ahead of
     * it are skipped; the status is that of the last read.
     */
    int xgetcharWhileEmptyBuf(final int msecs) throws IOException {
        int ch;
        do {

            ch = xgetchar(msecs);

        } while (portInputStream.available() > 0);

        return ch;
    }

    /**
     * Discards every byte already pending; it returns as soon as the port reports nothing
     * available, so the timeout matters only if available and read disagree.
     */
    void xEmptyRxBuf(final int msecs) throws IOException {
        char c;
        while (portInputStream.available() > 0) {
            c = (char) xgetchar(msecs);
            if (serialEcho) {
                System.out.println("Warning received buffer: unexpected char " + c + " of the block " + log_nBlock);
            }
        }
    }

    /**
     * OutputStream.write(int) sends the low 8 bits, which is what lets callers pass a shifted CRC
     * or an unwrapped block number.
     */
    void xputchar(int ch) throws IOException {
        portOuputStream.write(ch);

    }

    void xputCONTROLchar(int ch) throws IOException {

        portOuputStream.write(ch);

    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0, the CRC used by XModem-CRC, over the
     * first count bytes.
     */
    int calcCRC(byte[] ptr, int count) {
        int i, j;
        int crc = 0;
        for (j = 0; j < count; j++) {
            // A negative byte sign-extends into bits 16 and above. Only bit 15 is tested and
            // shifts go left only, so those bits never reach the low 16 bits, which the final mask
            // keeps.
            crc = crc ^ (ptr[j] << 8);

            for (i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1 ^ 0x1021);
                } else {
                    crc <<= 1;
                }

            }
        }

        return (crc & 0xffff);
    }

    /**
     * Writes header, block number, its complement, and the payload, then the two CRC bytes high
     * first; with iscrc FALSE a one-byte arithmetic checksum is written instead.
     */
    void xputblock(byte[] block, int blockn, int iscrc) throws IOException {
        int size = BLOCKSIZE;

        monitor.setCurrent("tx", blockn);

        if (BLOCKSIZE == 1024) {
            xputchar(STX);
        } else {
            xputchar(SOH);
        }
        // blockn grows past 255 in xmodem_tx; only its low byte is sent, so block 256 goes out as
        // 0 with complement 255-256=-1, i.e. 0xFF.
        xputchar(blockn);
        xputchar(255 - blockn);
        portOuputStream.write(block);

        // Bytes received while the block was written are dropped here, so the reply read after
        // xputblock returns only includes bytes that arrive after this point.
        xEmptyRxBuf(1000);

        if (iscrc == TRUE) {
            int crc = 0;
            crc = calcCRC(block, size);
            xputchar(crc >> 8);
            xputchar(crc);
        } else {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                // Signed bytes are summed, but masking with 0xff gives the same result as an
                // unsigned sum modulo 256.
                sum += block[i];
            }
            xputchar(sum & 0xff);
        }

    }

    /**
     * Running total of payload bytes read by xgetblock across all calls.
     */
    int rxChar = 0;

    /**
     * Expects the SOH or STX header to have been read already by the caller. Reads the block
     * number, its complement, size payload bytes and a two-byte CRC, high byte first. Returns the
     * received block number, or BADNEWS with status TIMEOUT_ERROR, INVBLOCK_ERROR or CRC_ERROR.
     */
    int xgetblock(byte[] block, int size) throws IOException {
        int c, blockn, invblockn;
        long rcrc;
        int REC_TIMEOUT = WAIT_PERIOD;// mS
        log_nCharRead = 0;
        status = BADNEWS;
        long crc = 0;
        blockn = xgetchar(REC_TIMEOUT);
        if (status != GOODNEWS) {
            return BADNEWS;
        }
        invblockn = xgetchar(REC_TIMEOUT);
        if (status != GOODNEWS) {
            return BADNEWS;
        }
        for (int i = 0; i < size; i++) {

            c = xgetchar(REC_TIMEOUT);
            log_nCharRead++;
            if (status != GOODNEWS) {
                System.out.println("Xgetblock-->ERROR while read " + log_nCharRead + " char");
                return BADNEWS;
            }
            block[i] = (byte) c;
            rxChar++;

        }

        c = xgetchar(REC_TIMEOUT);
        if (status != GOODNEWS) {
            return BADNEWS;
        }
        rcrc = c << 8;
        c = xgetchar(REC_TIMEOUT);
        if (status != GOODNEWS) {
            return BADNEWS;
        }
        rcrc |= c;

        crc = calcCRC(block, size);
        // Block 1 must arrive with complement 0xFE. This check comes before the CRC test, so a
        // block failing both reports INVBLOCK_ERROR.
        if ((invblockn & 0xff) != (~blockn & 0xff)) {
            System.out.println("xgetblock->ERROR CRC: INVBLOCK_ERROR");
            status = INVBLOCK_ERROR;
            return BADNEWS;
        }

        if (crc != rcrc) {
            System.out.println("xgetblock->ERROR CRC: Bad CRC");
            status = CRC_ERROR;

            return BADNEWS;
        }
        status = GOODNEWS;
        monitor.setCurrent("rx", blockn);
        return blockn;

    }

    /**
     * Sends buf, which must be a whole number of BLOCKSIZE blocks (flush pads it to one). Returns
     * GOODNEWS, RETRY_ERROR on timeouts, too many NAKs, two CANs or a failed handshake, or -1
     * after too many unanswered resends.
     */
    int xmodem_tx(byte[] buf, int size) throws IOException {
        int blockn = 1, retrycnt;
        int nchar = 0, c;
        int last_char = 0x00;
        int cnt = 0;
        boolean block_tx = true;
        int blocksize = BLOCKSIZE;
        int offset = 0;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);

        byte[] blockBuffer = new byte[BLOCKSIZE];
        // With offset 0 this fills the whole first block; later blocks are read only after an ACK.
        byteArrayInputStream.read(blockBuffer, offset, offset + BLOCKSIZE);

        int iscrc = TRUE;

        do {
            // Up to 4 reads of 3 s each (plus xgetchar's fixed wait); after each timeout an ACK is
            // sent to prompt the receiver.
            int nACKsend = 4;
            do {
                c = (int) xgetcharWhileEmptyBuf(3 * 1000);
                if (status != GOODNEWS) {
                    System.out.println("send ACK");
                    xputCONTROLchar(ACK);
                } else {
                    break;
                }
            } while (--nACKsend > 0);

            if (status != GOODNEWS) {
                System.out.println("xmodem_tx->Timeout C Not received");

                return (RETRY_ERROR); //Retry TX

            }

            nchar++;

        } while (c != 'C' && c != NAK && nchar < 50);

        if (nchar >= 50) {
            System.out.println("xmodem_tx->Abort  Wait for C, read " + nchar + " char unexpected");

            return (RETRY_ERROR); //Retry TX
        }
        // C char received.
        switch (c) {
            // A NAK here selects the one-byte checksum, while 'C' selects the two-byte CRC for
            // every block.
            case NAK: //Use XMODEM with checksum insead CRC
                iscrc = FALSE;
                Protocol_status = PKT_TX;
                break;

            case 'C':
                iscrc = TRUE;
                Protocol_status = PKT_TX;
                break;
        }

        retrycnt = 0;
        int savesize = size;

        // size drops by one block per ACK, so 256 bytes with BLOCKSIZE 128 end after the second
        // ACK.
        while (size > 0) {

            if (block_tx == true) {

                xputblock(blockBuffer, blockn, iscrc);

            }
            // Send block

            c = xgetchar(12000); // WAIT ACK or NAK

            // Timeout or 2 CAN
            if (status != GOODNEWS || (c == CAN && last_char == CAN)) {
                System.out.println("xmodem_tx->Timeout: ACK not received su putblock " + blockn);
                return (RETRY_ERROR); // Retry TX
            }
            // Stays false only for a CAN, so the same block is not resent and the next reply is
            // awaited.
            block_tx = false;
            if (c == ACK) {
                offset += BLOCKSIZE;
                block_tx = true;
                size -= blocksize;

                if (size > 0) {
                    byteArrayInputStream.read(blockBuffer, 0, BLOCKSIZE);

                }

                blockn++;
                retrycnt = 0; // Reset retry cnt
            } else if (c == NAK) {
                block_tx = true;
                // Never reset on ACK, so the limit is 10 NAKs over the whole transfer, not per
                // block.
                cnt++;
                System.out.println("xmodem_tx->Rx NAK package  " + blockn);

                if (cnt >= 10) {
                    System.out.println("xmodem_tx->Abort   read " + cnt + " NAK");

                    return (RETRY_ERROR); // retry tx
                }

            } else if (c == CAN) {
                // Reader cancels
                last_char = CAN;
                System.out.println("xmodem_tx->Rx CAN package  " + blockn);

            } else {

                block_tx = true;
                System.out.println("xmodem_tx->Wait for ACK, NAK or CAN. RX char non atteso " + c);
            }

            // Reset only by an ACK, so about 20 replies in a row other than ACK give -1 instead of
            // RETRY_ERROR.
            if (retrycnt++ > 20) {
                System.out.println("xmodem_tx->ERROR package send after " + retrycnt + " times");

                return -1; // transmission error
            }

        }

        // End of transmission
        nchar = 0;
        // Repeats EOT after every reply other than ACK, up to 20 tries; a timeout aborts at once.
        do {
            xputCONTROLchar(EOT);
            c = xgetchar(10000);

            if (status != GOODNEWS) {
                System.out.println("xmodem_tx->Timeout EOT: ACK not received");

                return (RETRY_ERROR);
            }
            nchar++;

        } while (c != ACK && nchar < 20);

        if (nchar >= 20) {
            System.out.println("xmodem_tx->Abort  Wait for ACK on EOT, read " + nchar + " char unexpected");

            return (RETRY_ERROR); //Retry TX
        }
        Protocol_status = IDLE_RX;
        return GOODNEWS;

    }

    /**
     * Appends every accepted block, padding included, to byteArrayOutputStream. Returns GOODNEWS
     * after EOT is acknowledged, or RETRY_ERROR or SPURIOUSCHAR_ERROR on failure, with the buffer
     * holding what was received so far.
     */
    int xmodem_rx(ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        int c = 0, blockn;
        int cnt = 0;
        int sizep = 0;
        int offset = 0;
        int nchar = 0;
        int retry_cnt = 0;

        Protocol_status = IDLE_RX;
        // Sends 'C' before each wait to ask for CRC mode; the first header byte found decides the
        // size of block 1.
        while (c != SOH && c != STX && Protocol_status != ABORT_PROT) {
            xputCONTROLchar('C');

            c = xgetchar(3000);

            if (status == TIMEOUT_ERROR) {
                retry_cnt++;

            } else if (c != SOH && c != STX) {
                nchar++;

            }

            // Either 5 timeouts or 2100 stray bytes ends the handshake.
            if (retry_cnt >= 5 || nchar >= 2100)
            {
                System.out.println("xmodem_rx->Abort  Wait for SOH STX on C, read " + nchar + " char unexpected and " + retry_cnt + "times");

                Protocol_status = ABORT_PROT;
            }

        }

        if (Protocol_status == ABORT_PROT) {
            return (RETRY_ERROR);
        }

        Protocol_status = START_PKT_RX;

        int nn;

        switch (c) {
            case SOH:
                nn = 128;
                break;

            case STX:
                nn = 1024;
                break;

            default:
                nn = 1024;
                break;
        }

        blockn = 1; // first block is 1
        cnt = 0;
        retry_cnt = 0;
        sizep = 0;

        int n;
        byte[] block = new byte[nn];
        int count = 0;

        do {
            // Counts passes without an accepted block; a good block resets it, so more than 100
            // failures in a row abort.
            if (retry_cnt++ > 100) {
                System.out.println("xmodemRx->ERROR getBlock timeout after " + retry_cnt + " times");
                return RETRY_ERROR;

            }
            if (block.length != nn) {
                block = new byte[nn];
            }
            n = xgetblock(block, nn);

            // Only the expected number with a good CRC is stored and acknowledged.
            if (n == blockn && status == GOODNEWS) {
                if (nn == 1024) {
                    count++;
                }
                retry_cnt = 0;
                byteArrayOutputStream.write(block);
                System.out.println("countRx: " + countRx);
                System.out.println("byteArrayOutputStream: " + byteArrayOutputStream.size());

                offset += nn;
                sizep += nn;
                // Block numbers wrap like the sender's low byte: after block 255 the next expected
                // is 0.
                blockn = ((blockn + 1) & 0xFF);
                log_nBlock = blockn;
                xputCONTROLchar(ACK);

                Protocol_status = PKT_RX;
            } else if (status != GOODNEWS) {
                // drain the line before asking for the block again
                do {
                    c = xgetchar(1000);
                } while (status == GOODNEWS);
                System.out.println("xmodemRx->TX NAK!");
                xputCONTROLchar(NAK);
                Protocol_status = NAK_PKT_RX;
            } else {
                // A good block numbered at or above the expected one cancels the transfer with 10
                // CANs; a lower number is treated as a repeat, acknowledged and not stored.
                if (n >= blockn) {
                    System.out.println("xmodemRx->TX CAN ");
                    for (int i = 0; i < 10; i++) {
                        xputCONTROLchar(CAN);
                    }

                    System.out.println("xmodem_rx->Abort  Received 2 CAN");

                    return (RETRY_ERROR); //Restart RX

                }
                // Block already received: send ACK

                xputCONTROLchar(ACK);
                Protocol_status = PKT_RX;
            }

            cnt = 0;
            nchar = 0;
            // Skips up to 2100 bytes that are not SOH, STX or EOT; each 1-second timeout sends
            // another NAK, and more than 10 NAKs abort.
            if (Protocol_status == PKT_RX) {

                while (true) {
                    c = xgetchar(1000);
                    nchar++;
                    if (c != SOH && c != STX && c != EOT && status == GOODNEWS && nchar < 2100) {
                        continue;
                    }

                    if (status != GOODNEWS) {
                        System.out.println("xmodemRx->TX NAK ");
                        xputCONTROLchar(NAK);
                        cnt++;
                    }

                    if (cnt > 10 || nchar >= 2100) {
                        System.out.println("xmodemRx-PKT_RX->Reader does not respond after 10 times");

                        return (RETRY_ERROR); //Restart RX
                    }

                    if (status == GOODNEWS) {
                        break;
                    }
                }
            } else if (Protocol_status == NAK_PKT_RX) { //NAK

                while (true) {
                    c = xgetchar(1000);
                    nchar++;
                    if (c != SOH && c != STX && c != EOT && status == GOODNEWS && nchar < 2100) {
                        continue;
                    }

                    if (status != GOODNEWS) {
                        System.out.println("xmodemRx->TX NAK ");
                        xputCONTROLchar(NAK);
                        cnt++;
                    }

                    if (cnt > 10 || nchar >= 2100) {
                        System.out.println("xmodemRx-NAK_PKT_RX->Reader does not respond after 10 times");

                        return (RETRY_ERROR); //Restart RX
                    }

                    if (status == GOODNEWS) {
                        break;
                    }
                }
            }

            // The header found here sets the size of the next block; block is resized to match
            // before the next block is read.
            switch (c) {
                case SOH:
                    nn = 128;
                    Protocol_status = START_PKT_RX;
                    break;

                case STX:
                    nn = 1024;
                    Protocol_status = START_PKT_RX;
                    break;

                // Acknowledging EOT ends the loop; the buffer then holds every accepted block.
                case EOT:
                    // transfer done
                    xputCONTROLchar(ACK);   //END OF PROTOCOL
                    Protocol_status = IDLE_TX;
                    break;

                default:
                    System.out.println("xmodemRx->Unexpected Characher: I'm waiting for SOH, STX, EOT");

                    return (SPURIOUSCHAR_ERROR);
            }

        } while (c != EOT);
        status = GOODNEWS;

        return GOODNEWS;

    } // xmodemrx

    /**
     * Decodes one complete XModem transfer at a time into buf; bytes are served from buf until
     * offset reaches bufLen, and only then is the next transfer received.
     */
    class XModem1kInputStream extends InputStream {

        InputStream in;
        Integer len = new Integer(BLOCKSIZE);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = null;
        int offset = 0;
        int bufLen = 0;

        public XModem1kInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int available() throws IOException {
            // Counts only decoded bytes still in buf, not bytes waiting on the port.
            return bufLen - offset;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        public void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            // An empty buffer starts a whole receive here, so this call can block for many
            // seconds; failure throws IOException after printing the status.
            if (available() == 0) {
                byteArrayOutputStream.reset();
                // This writes the outer object's status field, shared with the protocol methods.
                status = xmodem_rx(byteArrayOutputStream);
                if (status != GOODNEWS) {
                    System.out.println("####RX the status is " + status + "##");
                    System.out.println("- TIMEOUT_ERROR = 1\n- CRC_ERROR = 2 \n- INVBLOCK_ERROR = 3\n- NO_SOHSTX_ERROR = 4\n- MISSED_BLOCK_ERROR =  5\n- SPURIOUSCHAR_ERROR = 6\n- RETRY_ERROR = 7");
                    throw new IOException("XModem1K.read()->BADNEWS");

                } else {
                    buf = byteArrayOutputStream.toByteArray();
                    bufLen = buf.length;
                    // data ends at the last carriage return; the rest is block padding
                    for (int i = buf.length - 1; i >= 0; i--) {
                        // A 128-byte block holding "OK\r" and 125 zero bytes gives bufLen 3; with
                        // no carriage return, all bytes are kept.
                        if (buf[i] == 0x0d) {
                            bufLen = i + 1;
                            break;
                        }
                    }
                    offset = 0;
                }
            }
            // Bytes come back unsigned, in the range 0..255.
            return buf[offset++] & 0xff;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Always returns at least 1: the first byte may start a transfer, while the rest are
         * copied only from what is already decoded.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            b[off] = (byte) read();
            // With len 10 and 5 bytes left after the first, n is 5 and 6 is returned.
            int n = Math.min(len - 1, available());
            System.arraycopy(buf, offset, b, off + 1, n);
            offset += n;
            return n + 1;
        }

        /**
         * Clearing bufLen and offset makes the next read start a new transfer.
         */
        @Override
        public void reset() throws IOException {
            if (serialEcho) {
                System.out.println("Reset()");
            }
            byteArrayOutputStream.reset();
            bufLen = 0;
            offset = 0;
        }

        /**
         * Skips on the port stream, not in the decoded buffer.
         */
        @Override
        public long skip(long n) throws IOException {
            return in.skip(n);
        }
    }

    /**
     * Collects written bytes in memory; nothing reaches the port until flush runs xmodem_tx on
     * them.
     */
    class XModem1kOutputStream extends OutputStream {

        OutputStream out;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int offset = 0;

        public XModem1kOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * Buffers only; offset counts bytes since the last reset.
         */
        @Override
        public void write(int b) throws IOException {
            byteArrayOutputStream.write(b);
            offset++;

        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }
            if (off < 0 || off > b.length || len < 0
                    || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }

        @Override
        public void flush() throws IOException {
            // "$S\r" is 3 bytes and gets 125 zeros, making one 128-byte block; exactly 128 bytes
            // still gets a full block of zeros, giving 256.
            try {
                // pad the data up to a whole number of blocks
                byteArrayOutputStream.write(new byte[BLOCKSIZE - (byteArrayOutputStream.size() % BLOCKSIZE)]);
                status = xmodem_tx(byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
            } catch (Exception ex) {
                ex.printStackTrace();
                status = BADNEWS;
            }
            if (status != GOODNEWS) {
                System.out.println("status " + status);
                System.out.println("##TX the status is BADNEWS ##");
                // The failed data is dropped, so the next flush sends only what is written after it.
                reset();
                throw new IOException("XModem1K.write()->BADNEWS");
            } else {
                reset();
            }

        }

        /**
         * Sends nothing, so bytes written since the last flush stay buffered.
         */
        @Override
        public void close() throws IOException {

        }

        /**
         * Called after every flush, successful or not, so each flush starts from an empty buffer.
         */
        void reset() {
            byteArrayOutputStream.reset();
            offset = 0;
        }

    }

}
