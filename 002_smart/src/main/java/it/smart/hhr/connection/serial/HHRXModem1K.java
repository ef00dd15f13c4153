package it.smart.hhr.connection.serial;

import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HHRXModem1K {
	
    int log_nTX=1;	
	String saveDatabit ;
    int log_nCharRead=0, log_nBlock=0;
    ProgressMonitorInterface monitor=SafeMonitor.getSafeMonitor(null);
 
	InputStream portInputStream = null;
	OutputStream portOuputStream = null;
  
		/* Streams to do the modem handshakes (note that generally there
		** will be some handshaking being done in both directions on each
		** stream). */
        InputStream  in;
        OutputStream   out;
        
	// Constants
	final int NAK = 0x15;   // Negativ acknowledge
	final int ACK = 0x06;   // acknowledge
	final int SOH = 0x01;
	final int STX = 0x02;     // 1K-Block
	final int EOT = 0x04;     // End of Transmission character
	final int CAN = 0x18;   // cancel character

	// Status and return codes
	final int BADNEWS = -1;
	final int GOODNEWS = 0;
	final int TIMEOUT_ERROR = 1;
	final int CRC_ERROR = 2;
	final int INVBLOCK_ERROR = 3;
	final int NO_SOHSTX_ERROR = 4;
	final int MISSED_BLOCK_ERROR = 5;
	final int SPURIOUSCHAR_ERROR = 6;
	final int RETRY_ERROR = 7;
	final int FALSE = 0;
	final int TRUE = 1;
	final int WAIT_PERIOD = 1000;
	
	int BLOCKSIZE=128; // ---> vedi anche costruttore
	boolean enableProtocol=true; 
	
	// Codici per il protocollo
	final int  IDLE_RX  = 0;    /*processor waiting for host */
	final int  IDLE_TX  = 1;			//TX start state to start the XModem Protocol
	final int  PKT_RX 	= 2; 				// waiting for package from TX
	final int  PKT_TX 	= 3; 				// package ready for ACK or NAK
	final int  START_PKT_TX = 4;	// start transmitting package, processor still active
	final int  START_PKT_RX = 5;	// start listening for RX
	final int  NAK_PKT_RX  	= 6;	// start NAK for RX 
	final int  ABORT_PROT  	= 7;	// abort the protocol 
	
	//end Codici per il protocollo
	
	int Protocol_status	=IDLE_TX;
	// used by xgetchar() to return the reading status
	int status	=0;        

	boolean serialEcho=false;
        
    public HHRXModem1K(InputStream _portInputStream, OutputStream _portOuputStream) {
    	serialEcho=false;
        BLOCKSIZE=128;
    	portInputStream = _portInputStream;
    	portOuputStream = _portOuputStream;
    	//XModem1K Streams
    	in = new XModem1kInputStream(_portInputStream);
        out = new XModem1kOutputStream(_portOuputStream);
    }

        public String setProperty(String key,String value){
            // Any value other than "1024" gives 128. The value applies to blocks sent, while
            // received block size comes from the sender's headers.
            if(key.equals("BLOCKSIZE")){
                   if(value.equals("1024")) BLOCKSIZE=1024;
                   else BLOCKSIZE=128;
            }
            return null;
        }

        public void setMonitor(ProgressMonitorInterface _monitor) {
                monitor=SafeMonitor.getSafeMonitor(_monitor);
        }
    /**
     * Opens a connection to the channel or interface
     */
    public void open() throws Exception{
    }
    
	public void closeXM1K() throws Exception{
		xEmptyRxBuf(WAIT_PERIOD);
		// The received-data buffer is cleared and the wrapped streams are dropped, so later I/O
		// goes straight to the raw port.
		in.reset();
		in = portInputStream;
		out = portOuputStream;
	}
    /**
     * Closes a connection to the channel or interface
     */
    public void close() throws Exception{
        xEmptyRxBuf(WAIT_PERIOD);
    }

	/**
	 * Gets the output stream to be used to write to the channel
	 * 
	 */
	public OutputStream getOutputStream() throws IOException {
		return out;
	}
	
	   /**
     * Gets the input stream to be used to read from the channel
     * 
     */
    public InputStream getInputStream() throws IOException {
        return in;

    }
	
	/**
	 * Sends a command through the channel
	 */
	public void send(String cmd) throws Exception {
		// A carriage return is appended. flush then sends the whole command as one XModem
		// transfer.
		char[] bufOut = (cmd + "\r").toCharArray();
		for (int i = 0; i < bufOut.length; i++)
			out.write(bufOut[i]);

		out.flush();
	}
	
	/***
	 * Receives data through the channel
	 */
	public ByteArrayOutputStream receive() throws Exception {
		ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
		int ch = -1;
		do {
			ch = in.read();

			dataOutputStream.write(ch);

		} while (in.available() > 1);

		ch = in.read();
		return dataOutputStream;
	}
	//  Wait for char in msecs milliseconds.
	int xgetchar(int msecs) throws IOException{
    	boolean exit = false;
    	int timeBase=10;
    	// Polls every 10 ms, so msecs/10 sleeps in total. For example, 1000 gives about 100 polls.
    	// On timeout it returns -1 and sets status to TIMEOUT_ERROR.
    	int retry=msecs/timeBase;
    	int ch=0;
		while(!exit){
    		if(portInputStream.available()>0){
				ch=portInputStream.read();
				status=GOODNEWS;
				exit = true;
			}else{
				ch=-1;
				status=TIMEOUT_ERROR;
									
				try{			
					Thread.sleep(timeBase);
				}catch (Exception ex){
					System.out.println("xgetchar Exception");
					ex.printStackTrace();
				}
				// The post-decrement allows retry+1 sleeps before giving up.
				if(retry--==0){
					exit=true;
				}
			}
		}
		return  ch;
	}
	
	/**
	 * Keeps reading while more bytes are already queued, so it returns the newest byte. This skips
	 * stale bytes, such as repeated 'C's, sent before the sender was ready.
	 */
	int xgetcharWhileEmptyBuf(int msecs) throws IOException{
    	int ch;
    	do {
    		ch=xgetchar(msecs);
    	}
    	while(portInputStream.available()>0);
    	return ch;
    }
	
    void xEmptyRxBuf(int msecs) throws IOException{
    	char c;
    	while (portInputStream.available()>0){
        	c=(char)xgetchar(msecs);
        	if (serialEcho)
				System.out.println("Warning received buffer: unexpected char "+c+" of the block "+log_nBlock);
        }
    }

    //  Send character ch out the serial port.
    void xputchar(int ch) throws IOException{
        portOuputStream.write(ch);
    }
    //  Send CONTROL character ch out the serial port.
	
	void xputCONTROLchar(int ch) throws IOException {
		portOuputStream.write(ch);
	}
	
	// Calculate the CRC check sum of string.
	int calcCRC(byte[] ptr, int count){
		int crc;
		int i;
    	crc=0;
		for (int j = 0; j < count; j++) {
			// Shift binds tighter than XOR, so the data byte is shifted into the high byte before
			// XOR. A negative Java byte sign-extends, but the bits above 16 are masked off after
			// the eight rounds.
			crc = crc ^ ptr[j] << 8; /* Fetch byte from memory */
			i = 8;
			do{
				// CRC-16 with polynomial 0x1021 and initial value 0, processed MSB first. This is
				// the CRC variant XModem-CRC uses.
				if ((crc & 0x8000) != 0)
					crc = crc << 1 ^ 0x1021;
				else
					crc = crc << 1;
			}while(--i != 0);
			crc &= 0xffff; /* Put in mask */
		}
		return  crc;
	}
	// Transmits one block with its header and its CRC or checksum.
	void xputblock(byte[] block, int blockn, int iscrc) throws IOException{
		int crc, size=BLOCKSIZE;
		
		monitor.setCurrent("tx", blockn);
		// STX marks a 1024-byte block and SOH a 128-byte block. The receiver picks its buffer size
		// from this header byte.
		if(BLOCKSIZE==1024)
			xputchar(STX|0x00);
		else
			xputchar(SOH|0x00);
		xputchar(blockn);
		xputchar(255-blockn);
		portOuputStream.write(block);  
            	
		// Discards any bytes that arrived during the data phase before the CRC is sent, so they
		// are not taken later as the ACK or NAK for this block.
		xEmptyRxBuf(WAIT_PERIOD);
		if (iscrc==TRUE) {
			crc=0;
			crc=calcCRC(block, size);
			// Only the low 8 bits of each value reach the wire, so crc>>8 sends the high byte and
			// crc sends the low byte. Likewise blockn wraps modulo 256.
			xputchar(crc>>8);
			xputchar(crc);
		} else {
			int sum=0;
			for (int k=0;k<size;k++)
				sum+=block[k];
			xputchar(sum);
		}
		
	}

	//  Reads the block number, the data and the CRC of one block from the serial port.
	//  Returns the block number on success or BADNEWS on failure.
	int xgetblock(byte[] block, int size) throws IOException{
		int i, c, blockn=0, invblockn;
		long crc=0, rcrc=0;
		log_nCharRead=0;
		status = BADNEWS;
		
		blockn=xgetchar(WAIT_PERIOD);
		if(status!=GOODNEWS) {
			return  BADNEWS;
		}

		invblockn=xgetchar(WAIT_PERIOD);
		if(status!=GOODNEWS) {
			return  BADNEWS;
		}
		for(i=0;i<size;i++) {
			c=xgetchar(WAIT_PERIOD);
			log_nCharRead++;
			if(status!=GOODNEWS) {
				System.out.println("Xgetblock-->ERROR while read " +log_nCharRead+ " char");
				return  BADNEWS;
			}
			block[i]=(byte)c;
		}
		
		c=xgetchar(WAIT_PERIOD);
		if(status!=GOODNEWS) {
			return  BADNEWS;
		}
		// The CRC arrives high byte first, matching the order xputblock writes it.
		rcrc=c<<8;

		c=xgetchar(WAIT_PERIOD);
		if(status!=GOODNEWS) {
			return  BADNEWS;
		}
		rcrc=rcrc|c;
		
    		crc=0;
		crc=calcCRC(block, size); // check the block
		
    	// The complement byte must equal 255 minus the block number. Its check comes after the CRC
    	// has been read so that the whole block has always been drained from the line.
    	if((~invblockn&0xff)!=blockn) {
			System.out.println("xgetblock->ERROR CRC: INVBLOCK_ERROR");
			status=INVBLOCK_ERROR;
			return BADNEWS;
		}

		if(crc!=rcrc) {
			System.out.println("xgetblock->ERROR CRC: Bad CRC");
			status=CRC_ERROR;
			return BADNEWS;
		}
		status=GOODNEWS;
		monitor.setCurrent("rx", blockn);
		return blockn;
	}


	//  Transmit the given buffer "buf" through the serial port using the XModem protocol.
	//  Returns 0 if the data was successfully transmitted, RETRY_ERROR or BADNEWS on failure.
	int xmodem_tx(byte[] buf, int size) throws IOException{
		int blockn=1, nchar=0, last_char=0, cnt=0, i;
		int c;
        boolean block_tx = true;
        int retrycnt = 0;
        int blocksize = BLOCKSIZE;
        int offset=0;
        
        ByteArrayInputStream be = new ByteArrayInputStream(buf);
        // leggo il primo blocco di byte
        byte[] blockBuffer = new byte[BLOCKSIZE];
        // Reads only the first block here. Later blocks are read after each ACK, so blockBuffer
        // always holds the block that is currently unacknowledged.
        be.read(blockBuffer,offset,offset+BLOCKSIZE);
        
    	int iscrc = TRUE;

		//  Wait for the CrC request from the receiver.

		do {
			i=4;
			do{
				// Waits up to 3 s for 'C' (67) or NAK, sending ACK between tries for up to four
				// tries. Any other character is counted, and after 50 of them the send is
				// abandoned.
				c=xgetcharWhileEmptyBuf(3*WAIT_PERIOD);
				if(status==GOODNEWS)
					break;
                System.out.println("send ACK");
				xputCONTROLchar(ACK);
			}while(--i>0);
            if(status!=GOODNEWS) {
            	System.out.println("xmodem_tx->Timeout C Not received");
                return RETRY_ERROR;
            }
			nchar++;

		} while(c!=67&&c!=NAK&&nchar<50);

		if(nchar>=50){
			System.out.println("xmodem_tx->Abort "+" Wait for C, read "+nchar+" char unexpected");
			return RETRY_ERROR;                
		}
        
		// 'C' selects CRC mode and NAK selects plain mode. In plain mode xputblock sends a
		// one-byte arithmetic checksum.
		switch(c){
		case 67: // received C definitionCRC
			iscrc=TRUE;
			Protocol_status=PKT_TX;
			break;
		case NAK:iscrc=FALSE;
		Protocol_status=PKT_TX;
		break;
		default:
			break;
		}
		
		//  Transmission loop.  Loop while there is more data to be transmitted.
        int savesize=size;
		while(size>0){
			//  Transmit the next block of data.
            if(block_tx)
                xputblock(blockBuffer,blockn,iscrc);
            //  Wait for request for next block (ACK).
			c=xgetchar(12000);
			//  A TIMEOUTERROR was detected.  Consider the transmission to be lost and abort.
			if(status!=GOODNEWS||(c==CAN&&last_char==CAN)) {
            System.out.println("xmodem_tx->Timeout: ACK not received su putblock "+blockn);
            return RETRY_ERROR;}
            
            // block_tx stays false after a single CAN, so the loop waits again without resending
            // the block.
            block_tx = false;
            //  No errors.  Update the total characters transmitted and the current block number.
            if(c==ACK){
                offset+=BLOCKSIZE;
                block_tx = true;
                // Subtracts a full block each time, so size can go negative on the last block. The
                // loop ends once it is no longer positive.
                size-=blocksize;
                if(size>0){
                   be.read(blockBuffer,0,BLOCKSIZE);
                }
               
                blockn++;
                retrycnt=0;
            }
            else if(c==NAK){
                block_tx = true;
                cnt++;
                System.out.println("xmodem_tx->Rx NAK package "+" "+blockn);
                if(cnt>=10) {
                        System.out.println("xmodem_tx->Abort "+" read "+cnt+" NAK");
                        return RETRY_ERROR;
                }
            }
            else if(c==CAN){
                last_char = CAN;                     
                System.out.println("xmodem_tx->Rx CAN package "+" "+blockn);
            }
				else {
					block_tx = true;
					System.out.println("xmodem_tx->Wait for ACK, NAK or CAN. RX char non atteso "+c);
				}
				// retrycnt is reset only on ACK, so more than 21 consecutive non-ACK replies end
				// the send with BADNEWS.
				if(retrycnt++> 20) {
					System.out.println("xmodem_tx->ERROR package send after "+retrycnt+" times");
					return BADNEWS;
				}
			}
    
			//  All blocks sent: send EOT and wait for its ACK.
			nchar=0;
			// EOT is resent until ACK arrives, up to 20 replies. A timeout on any attempt aborts
			// the send.
			do{
				xputCONTROLchar(EOT);
                c=xgetchar(10000);
 			
                if(status!=GOODNEWS) {
                    // EOT not acknowledged
                    System.out.println("xmodem_tx->Timeout EOT: ACK not received");
                    return RETRY_ERROR;
                }
                nchar++;
			}while(c!=ACK&&nchar<20);
			
			if(nchar>=20){
				System.out.println("xmodem_tx->Abort "+" Wait for ACK on EOT, read "+nchar+" char unexpected");
				return RETRY_ERROR;
			}
		

        Protocol_status=IDLE_RX;
		return 0;
	}


	//  Receive data through the serial port using the XModem protocol into byteArrayOutputStream.
	//  Returns 0 if successful or an error code.
	int xmodem_rx(ByteArrayOutputStream byteArrayOutputStream) throws IOException{
		int c,blocknum=1,bsize,count,retry_cnt=0,cnt=0,nchar=0,offset=0;
        int sizep=0;
        byte blockBuffer[];
		Protocol_status=IDLE_RX;
		do {
			c=0;
			do {
				if(Protocol_status == ABORT_PROT)
					return RETRY_ERROR;
				// Asks for CRC mode by sending 'C', repeating until SOH (1) or STX (2) arrives. It
				// gives up after 5 timeouts or 2100 other characters.
				xputCONTROLchar(67);			// put a C to ask for CRC check
				c=xgetchar(3*WAIT_PERIOD);
				if(status==TIMEOUT_ERROR)
					retry_cnt++;
				else if(c!=1&&c!=2)
					nchar++;
			} while((retry_cnt < 5  && nchar <2100)&&c!=1&&c!=2);
            if((retry_cnt >= 5 || nchar >=2100)&&c!=1&&c!=2){
            	System.out.println("xmodem_rx->Abort "+" Wait for SOH STX on C, read "+nchar+" char unexpected and "+retry_cnt+"times");
            	Protocol_status=ABORT_PROT;

            }
		}while(Protocol_status == ABORT_PROT);
		if(Protocol_status == ABORT_PROT)
			return RETRY_ERROR;
        
		Protocol_status=START_PKT_RX;
		switch(c){
		
		case 1:bsize=128;
			cnt=0;
			break;
		case 2:bsize=1024;
			cnt=0;
			break;
		// An unexpected header falls back to 1024-byte blocks. In practice the loop only leaves
		// with 1 or 2.
		default:bsize=1024;
			cnt=0;
			break;
		}
        
		c=0;
        int n=0;
        retry_cnt=0;
        sizep=0;
        blockBuffer= new byte[1024];
        int j=0;
        count=0;
        do{
          if(retry_cnt++>100){
                System.out.println("xmodemRx->ERROR getBlock timeout after "+retry_cnt+" times");
            	return ABORT_PROT; 
			}

            // Only a block whose number matches the expected one and passes its checks is stored
            // and acknowledged. Block numbers wrap at 256 through the &0xFF below.
            if( (n=xgetblock(blockBuffer,bsize)) == (blocknum)    	&&
                 status == GOODNEWS){
                    if(bsize==1024)
                        count++;
                    retry_cnt=0;
                    byteArrayOutputStream.write(blockBuffer,0,bsize);
                    offset += bsize;
                    sizep+=bsize;
                    blocknum=((blocknum+1)&0xFF);
                    log_nBlock=blocknum;
                    
                    xputCONTROLchar(ACK);
                    Protocol_status=PKT_RX;
            }
            else if(status!=GOODNEWS){ // timeout ...
					// Drains the line until 1 s of silence before sending NAK, so the resent block
					// starts from a clean line.
					do{xgetchar(1000);}while(status==GOODNEWS);  // empty receiver
					System.out.println("xmodemRx->TX NAK!");
					xputCONTROLchar(NAK);
					Protocol_status=NAK_PKT_RX;
            } else if(n>=blocknum) {
		            	System.out.println("xmodemRx->TX CAN ");
		            	for(j=0;j<10;j++)
			            xputCONTROLchar(CAN);
			        	System.out.println("xmodem_rx->Abort "+" Received 2 CAN");
		            	return ABORT_PROT;
            }else{
					xputCONTROLchar(ACK);
					Protocol_status=PKT_RX;
            }
            cnt=0;
			nchar=0;
            // wait for the next SOH, STX or EOT
            if(Protocol_status==PKT_RX){
                // Waits for the next header or EOT, NAKing on each 1 s silence. It aborts after
                // more than 10 NAKs or 2100 characters.
                while(true){
                    do {
                    	c=xgetchar(1000);
                    	nchar++;
                    }while((c!=1&&c!=2&&c!=EOT&&status==GOODNEWS)&&nchar <2100);
                    if(status!=GOODNEWS) {
                        System.out.println("xmodemRx->TX NAK ");
                        xputCONTROLchar(NAK);
                        cnt++;
                    }
                    if(cnt > 10 || nchar >=2100) {
                        System.out.println("xmodemRx-PKT_RX->Reader does not respond after 10 times");
                        return ABORT_PROT;
                    }
                    if(status==GOODNEWS)
                        break;
                }

			}else if(Protocol_status==NAK_PKT_RX){
				while(true){
					do {
						c=xgetchar(1000);
						nchar++;
					}while((c!=1&&c!=2&&c!=EOT&&status==GOODNEWS)&&nchar <2100);
					if(status!=GOODNEWS) {

							System.out.println("xmodemRx->TX NAK ");
							xputCONTROLchar(NAK);
							cnt++;
					}
					if(cnt > 10 || nchar >=2100) {
						System.out.println("xmodemRx-NAK_PKT_RX->Reader does not respond after 10 times");
						return ABORT_PROT;
					}
					if(status==GOODNEWS)
						break;
				}
			}


			// Each block header sets the size of the next block, so 128- and 1024-byte blocks may
			// be mixed. blockBuffer is allocated for the larger size.
			switch(c){
			   case 1:bsize=128;
                      Protocol_status=START_PKT_RX;
                      break;
			   case 2:bsize=1024;
                      Protocol_status=START_PKT_RX;
                      break;
			   // EOT is ACKed and ends the loop, since the loop exits on c == 4.
			   case EOT:xputCONTROLchar(ACK);
                        Protocol_status=IDLE_TX;
                        break;
			   default:
                        System.out.println("xmodemRx->Unexpected Characher: I'm waiting for SOH, STX, EOT");
                        {
                        return SPURIOUSCHAR_ERROR;                                                                        }
			};
		} while(c!=4);
		status = GOODNEWS;
		return 0;
	}
	class XModem1kInputStream extends InputStream{
		
		InputStream in=null;
                /**
                 * The blocksize (128,1024 ...)
                 */
		Integer len=new Integer(BLOCKSIZE);
                /**
                 * Byte array -> like a buffer
                 */
                ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();
                /**
                 * Buffer to store the entire file
                 */
                byte buf[]= null;
                /**
                 * offest -> thepoint the next byte to read
                 */
                int offset=0;
                /**
                 * Lenght of the buffer
                 */
                int bufLen=0;

		public XModem1kInputStream(InputStream in){
			this.in=in;
		}
                /**
                 * Available byte to read
                 * @return
                 * @throws java.io.IOException
                 */
		public int available() throws IOException {
			return bufLen-offset;
		}
                /**
                 *  Close the input stream
                 * @throws java.io.IOException
                 */
		public void close() throws IOException {
			in.close();
		}

		public void mark(int readlimit) {
			in.mark(readlimit);
		}

		public boolean markSupported() {
			return in.markSupported();
		}
                /**
                 * Reads the next byte of data from the specified input stream.
                 * The value byte is returned as an int in the range 0 to 255.
                 * @return integer
                 * @throws java.io.IOException
                 */
		public int read() throws IOException {
			
                          
                      // Runs a full XModem receive only once everything from the previous transfer
                      // has been consumed. Each call to xmodem_rx fills the buffer with a complete
                      // file, block padding included.
                      if(available()==0){
                             byteArrayOutputStream.reset();
                             status=xmodem_rx(byteArrayOutputStream);
                             if(status!=GOODNEWS){
                                  System.out.println("####RX the status is "+status+ "##");
                                  System.out.println(
                                           "- TIMEOUT_ERROR = 1\n"+
                                  	   "- CRC_ERROR = 2 \n"+
                                  	   "- INVBLOCK_ERROR = 3\n"+
                                           "- NO_SOHSTX_ERROR = 4\n"+
                                           "- MISSED_BLOCK_ERROR =  5\n"+
                                           "- SPURIOUSCHAR_ERROR = 6\n"+
                                           "- RETRY_ERROR = 7");
                                  throw new IOException("XModem1K.read()->BADNEWS");
                             }
                             buf=byteArrayOutputStream.toByteArray();
                             bufLen=buf.length;
                             offset=0;

                      }

			// Masks to 0..255 so a byte with the high bit set is not read back as a negative
			// value, which would look like end of stream.
			return buf[offset++] & 0xff;
		}
                /**
                 *Reads some number of bytes from the input stream and stores them into the buffer array b.
                 * The number of bytes actually read is returned as an integer.
                 * This method blocks until input data is available
                 * @param b
                 * @return
                 * @throws java.io.IOException
                 */
		public int read(byte[] b) throws IOException {
			if (b.length == 0)
				return 0;
			int n = 0;
			b[n++] = (byte) read();
			while (n < b.length && available() > 0)
				b[n++] = (byte) read();
			return  n;
	           
		}
                /**
                 * Reads up to len bytes of data from the input stream into an array of bytes.
                 * An attempt is made to read as many as len bytes, but a smaller number may be read.
                 * The number of bytes actually read is returned as an integer.
                 * This method blocks until input data is available
                 * @param b
                 * @param off
                 * @param len
                 * @return
                 * @throws java.io.IOException
                 */
		public int read(byte[] b, int off, int len) throws IOException {
			return  in.read(b, off, len);
		}
                /**
                 * Discards the buffered data received so far
                 * @throws java.io.IOException
                 */
		public void reset() throws IOException {

			if(serialEcho)
				System.out.println("Reset()");
			byteArrayOutputStream.reset();
			bufLen = 0;
			offset = 0;
		}
                /**
                 * Skips over and discards n bytes of data from this input stream. The skip method may,
                 * for a variety of reasons, end up skipping over some smaller number of bytes, possibly 0.
                 * This may result from any of a number of conditions; reaching end of file before
                 * n bytes have been skipped is only one possibility. The actual number of bytes skipped
                 * is returned. If n is negative, no bytes are skipped.
                 * @param n
                 * @return
                 * @throws java.io.IOException
                 */
		public long skip(long n) throws IOException {
			return in.skip(n);
		}
		
	}
	class XModem1kOutputStream extends OutputStream{
		OutputStream out=null;
		ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();
		int offset=0;
		public XModem1kOutputStream(OutputStream out){
			this.out=out;
		}
                /**
                 * Buffers a byte to send, given as an integer in the range 0 to 255.
                 * @param b
                 * @throws java.io.IOException
                 */
		public void write(int b) throws IOException {
                      byteArrayOutputStream.write(b);
                      offset++;
		}
                /**
                 * Puts an array of byte to send
                 * @param b
                 * @throws java.io.IOException
                 */
		public void write(byte[] b) throws IOException {
                      write(b,0,b.length);
		}
                /**
                 * Puts an offset length byte array to send
                 * @param b
                 * @param off
                 * @param len
                 * @throws java.io.IOException
                 */
		public void write(byte[] b, int off, int len) throws IOException {
                      if (b == null) {
                          throw new NullPointerException();
                      } else if ((off < 0) || (off > b.length) || (len < 0) ||
                          ((off + len) > b.length) || ((off + len) < 0)) {
                          throw new IndexOutOfBoundsException();
                      } else if (len == 0) {
                          return;
                      }
                      for (int i = 0; i < len; i++) {
                          write(b[off + i]);
                      }
              

		}
                /**
                 * Flushes this output stream and forces any buffered output bytes be written out.
                 * @throws java.io.IOException
                 */

		public void flush() throws IOException {

                        try{
                              // Pads the payload up to a whole number of blocks with zero bytes.
                              // When the size is already a multiple, a full extra zero block is
                              // still added, e.g. 256 bytes with BLOCKSIZE 128 becomes 384.
                              byteArrayOutputStream.write(new byte[BLOCKSIZE-byteArrayOutputStream.size()%BLOCKSIZE]);
                              // Sends the whole buffered payload in one XModem session. An
                              // exception thrown here is printed and marks the status as failed.
                              status=xmodem_tx(byteArrayOutputStream.toByteArray(),byteArrayOutputStream.size());
                              
                        }catch (Exception ex){
                              ex.printStackTrace();
                              status=BADNEWS;
                        }
                      

                      if(status!=GOODNEWS){
                          System.out.println("status "+status);
                          System.out.println("##TX the status is BADNEWS ##");
                          // the failed data is dropped too, so the next flush sends only what
                          // is written after it
                          reset();
                          throw new IOException("XModem1K.write()->BADNEWS");
                      };

                      // Clears the buffer after the transfer.
                      reset();
		}
		/**
		 * Does nothing; the underlying stream stays open.
		 */
		public void close() throws IOException {
		}
		void reset(){
			byteArrayOutputStream.reset();
			offset=0;
		}
	}
}
