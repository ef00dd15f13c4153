package it.smart.hhr.upfirmware.linear.arch;

import it.smart.hhr.upfirmware.linear.arch.runnables.HidDeviceReaderRunnable;
import it.smart.hhr.upfirmware.linear.arch.runnables.TimeoutCounterRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.usb.UsbClaimException;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.util.UsbUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utilità generali per la gestione dei dispositivi HID.
 * Tutti i dispositivi HID sono visti come delle pipe in scrittura e lettura, con un timeout di lettura.
 */
public class Jsr80Utils {

    private static final Logger logger = Logger.getLogger(Jsr80Utils.class.getName());
    private static StringBuffer str;

    static {
        // All info logging of this logger is off; the SEVERE logs go through fresh
        // Logger.getLogger calls on the same name, so they are silenced too.
        logger.setLevel(Level.OFF);
        str = new StringBuffer();
    }

    //INIZIO CODICE PER L'ESECUZIONE DEI COMANDI GENERICI SUI DEVICE HID:

    /**
     * Questa funzione effettua l'invio dell'array di byte passato come parametro sulla pipe di scrittura specificata.
     *
     * @param data Dati da inviare.
     * @param sendPipe Pipe di scrittura.
     */
    public static void sendData(byte[] data, UsbPipe sendPipe) {

        try {
            logger.info("Apro la pipe di scrittura, se non \ufffd gi\ufffd aperta");
            if (!sendPipe.isOpen()) {
                sendPipe.open();
            }

            logger.info("Invio il data frame in maniera asincrona: " + byteArrayToHexPlain(data));
            //Invia i dati asincronicamente alla pipe
            sendPipe.asyncSubmit(data);

        } catch (UsbException ex) {
            // On failure pending submissions are aborted; on disconnection no abort is attempted,
            // since the device is gone.
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            //Effettuo l'abort di tutti gli invii sulla pipe
            sendPipe.abortAllSubmissions();

        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            //Effettuo l'abort di tutti gli invii sulla pipe
            sendPipe.abortAllSubmissions();

        } catch (UsbDisconnectedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Questa funzione effettua l'invio dell'array di byte passato come parametro sotto forma di comando di controllo. Solo se lo host frame è valido.
     *
     * @param hostFrame
     * @param controlIrp
     * @param usbDevice
     */
    public static void sendControl(byte[] hostFrame, UsbControlIrp controlIrp, UsbDevice usbDevice) {

        // An invalid frame is dropped silently: nothing is sent and nothing is logged.
        if (isValidHostFrame(hostFrame)) {
            try {

                logger.info("Invio lo host frame in maniera asincrona");
                //Preparo l'IRP
                controlIrp.setComplete(false);
                controlIrp.setData(hostFrame);

                //Invio l'IRP di controllo alla device
                usbDevice.asyncSubmit(controlIrp);

            } catch (UsbException ex) {
                Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);

            } catch (UsbDisconnectedException ex) {
                Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Questa funzione legge la risposta proveniente dalla device con cui si è in comunicazione.
     *
     * @param responseBuffer È il buffer con il quale il sensore restiutirà la sua risposta.
     * @param readPipe
     * @param hostFrame
     * @param readTimeout
     * @param closingCommand
     * @return La risposta letta, "TIMEOUT" se il timeout è scaduto, null in caso di errore.
     */
    public static String receive(byte[] responseBuffer, UsbPipe readPipe, byte[] hostFrame, int readTimeout, boolean closingCommand) {

        try {

            //Dichiaro e inizializzo la variabile di controllo della lettura per l'invio
            HidDeviceReaderRunnable reader = null;
            TimeoutCounterRunnable countdown = null;
            Thread tReader = null;
            Thread tCount = null;

            // With closingCommand true nothing is read: the buffer is returned as it stands, and
            // an empty string is returned when it is null.
            if (!closingCommand) {
                logger.info("Apro la pipe di lettura, se non \ufffd gi\ufffd aperta");
                if (!readPipe.isOpen()) {
                    readPipe.open();
                }

                logger.info("Pulisco il buffer di lettura");
                //Pulisco il buffer di lettura della risposta
                Arrays.fill(responseBuffer, (byte) 0);

                logger.info("Preparo i thread di lettura e di timeout");
                //Preparazione thread di ascolto delle risposte dal device
                reader = new HidDeviceReaderRunnable(readPipe, responseBuffer);
                countdown = new TimeoutCounterRunnable(readTimeout);
                tReader = new Thread(reader);
                tCount = new Thread(countdown);

                logger.info("Lancio del thread di lettura");
                //Lancio il thread per la lettura asincrona dal device
                tReader.start();
                logger.info("Aspetto che la pipe di lettura sia pronta, con poll di 1ns");
                //Attendo che la pipe di lettura sia stata aperta
                while (!reader.isReady()) {
                    Jsr80Utils.waitNanosec(1);
                }

                //Avvio il countdown per il timeout
                logger.info("Lancio il countdown per il timeout");
                tCount.start();

                logger.info("Aspetto che il reader abbia ricevuto qualcosa o che sia scattato il timeout (polling ogni 1ns)");
                //Attendo finchè il reader non riceve una risposta oppure il countdown non è scaduto o fermato
                while (reader.isNoResponse() && !countdown.isExpiredOrStopped()) {
                    //Attendo 1 nanosecondo
                    waitNanosec(1);
                }

                // Only an expired countdown gives "TIMEOUT"; the reader is stopped so its thread
                // can leave its loop.
                if (countdown.isExpired()) {

                    logger.info("Timeout di " + readTimeout + "sec(s) scaduto per il comando " + byteArrayToHexPlain(hostFrame));
                    reader.stop();
                    return "TIMEOUT";
                }

                logger.info("Fermo il countdown di lettura per il comando " + byteArrayToHexPlain(hostFrame));
                //Fermo il countdown
                countdown.stop();

                logger.info("Imposto sul reader il flag di stop");
                //Bisogna impostare il flag di stop al reader per uscire dal suo loop e poter eseguire del codice successivo
                reader.stop();
            }

            // A null buffer is only reachable with closingCommand, since the read path fills it
            // first.
            String response = (responseBuffer != null) ? new String(responseBuffer) : "";
            if (!closingCommand) {
                logger.info("Risposta ottenuta: " + response);
            }
            return response;

        } catch (UsbException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            //Effettuo l'abort di tutti gli invii sulla pipe
            readPipe.abortAllSubmissions();

        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            //Effettuo l'abort di tutti gli invii sulla pipe
            readPipe.abortAllSubmissions();

        } catch (UsbDisconnectedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
            /*
             * La device non è raggiungibile, quindi un abort degli invii non ha senso.
             */
            logger.info("Nel caso di UsbDisconnectedException non tento l'abort degli invii gi\ufffd avvenuti sulla pipe, poich\ufffd tanto la device non \ufffdraggiungibile.");
        }
        // Reached only after one of the caught exceptions; callers must tell null apart from
        // "TIMEOUT" and from a real answer.
        return null;
    }

    //FINE CODICE PER L'ESECUZIONE DEI COMANDI GENERICI SUI DEVICE HID

    /**
     * Questa funzione ottiene l'hub root virtuale di gerarchia.
     *
     * @return Restituisce l'hub virtuale di gerarchia.
     */
    public static UsbHub getVirtualRootUsbHub() {

        //Dichiarazione degli oggetti per la root unica
        UsbServices services = null;
        UsbHub virtualRootUsbHub = null;

        //Ottengo l'oggetto che permette di gestire tutti i servizi USB dell'host
        try {
            services = UsbHostManager.getUsbServices();
        } catch (UsbException uE) {
            throw new RuntimeException("Error : " + uE.getMessage());
        } catch (SecurityException sE) {
            throw new RuntimeException("Error : " + sE.getMessage());
        }

        //Ottengo la root virtuale
        try {
            virtualRootUsbHub = services.getRootUsbHub();
            return virtualRootUsbHub;
        } catch (UsbException uE) {
            throw new RuntimeException("Error : " + uE.getMessage());
        } catch (SecurityException sE) {
            throw new RuntimeException("Error : " + sE.getMessage());
        }
    }

    /**
     * Questa funzione lista tutte le connected devices attaccate alla root passata per parametro.
     *
     * @param usbDevice
     * @param excludeHubs
     * @return Restituisce la lista di tutte le device attaccate alla root, compresi gli hub se non esclusi.
     */
    @Deprecated
    public static List<UsbDevice> getAllUsbDevices(UsbDevice usbDevice, boolean excludeHubs) {

        //Lista delle device discendenti dall'hub root virtuale
        List<UsbDevice> list = new ArrayList<UsbDevice>();

        // Hubs are always descended into even when excluded, so devices behind them are still
        // listed.
        if ((usbDevice.isUsbHub()) && (excludeHubs)) {

            //Niente, poichè non vogliamo gli hub nella lista delle device da restituire
        } else {

            //Aggiungo la device corrente.
            list.add(usbDevice);
        }

        //Se la device è un hub, considero ricorsivamente i figli (i quali potrebbero essere altri hub)
        if (usbDevice.isUsbHub()) {

            //Ottengo la lista delle device facenti capo all'hub
            List devices = ((UsbHub) usbDevice).getAttachedUsbDevices();
            for (int i = 0; i < devices.size(); i++) {
                list.addAll(getAllUsbDevices((UsbDevice) devices.get(i), excludeHubs));
            }
        }

        //Restituisco la lista
        return list;
    }

    /**
     * Questa funzione ritorna la prima device la cui classe e i cui ID sono quelli passati come parametro.
     *
     * @param usbDevice Root
     * @param devClass Classe
     * @param idVendor
     * @param idProduct
     * @return Restituisce la prima device corrispondente, altrimenti "null".
     */
    private static UsbDevice getFirstClassDeviceWithIDRecursion(UsbDevice usbDevice, byte devClass, short idVendor, short idProduct) {

        //Controllo in profondità (depth-visit)
        if (!usbDevice.isUsbHub()) {

            UsbDeviceDescriptor devDescriptor = usbDevice.getUsbDeviceDescriptor();
            // Hubs are never matched themselves; only leaf devices are compared on class, vendor
            // and product.
            if ((getUsbDeviceClass(usbDevice) == devClass) && (idVendor == devDescriptor.idVendor()) && (idProduct == devDescriptor.idProduct())) {

                return usbDevice;
            } else {

                return null;
            }
        } //Se è un hub, allora faccio dei controlli ricorsivi sui suoi figli
        else {

            List devices = ((UsbHub) usbDevice).getAttachedUsbDevices();
            // Depth-first, in the order the hub lists its children; the first match found wins.
            for (int i = 0; i < devices.size(); i++) {
                UsbDevice device = getFirstClassDeviceWithIDRecursion((UsbDevice) devices.get(i), devClass, idVendor, idProduct);

                if (device != null) {
                    return device;
                }
            }

            return null;
        }
    }

    /**
     * Ritorna la prima device che presenta idVendor, idProduct e devClass indicati, partendo dalla root virtuale.
     *
     * @param devClass
     * @param idVendor
     * @param idProduct
     * @return La device trovata, altrimenti null.
     */
    @Deprecated
    public static UsbDevice getFirstClassDeviceWithID(byte devClass, short idVendor, short idProduct) {

        //Ottengo la root
        UsbDevice root = getVirtualRootUsbHub();

        UsbDevice targetDevice = getFirstClassDeviceWithIDRecursion(root, devClass, idVendor, idProduct);

        if (targetDevice == null) {
            logger.info("Nessun device corrisponde ai parametri di ricerca class=" + UsbUtil.toHexString(devClass) + ", idVendor=" + UsbUtil.toHexString(idVendor) + ", idProduct=" + UsbUtil.toHexString(idProduct));
        }

        return targetDevice;
    }

    /**
     * Ottengo la classe USB della device passata come parametro.
     *
     * @param device
     * @return La classe della device; se il descrittore dichiara 0, la classe della prima interfaccia attiva.
     */
    public static byte getUsbDeviceClass(UsbDevice device) {

        byte usbClass = device.getUsbDeviceDescriptor().bDeviceClass();

        //Controllo la classe nel descrittore della device.
        if (usbClass != 0) {

            return usbClass;
        } else {

            //La classe è specificata a livello di interfaccia: controllo la classe della prima interfaccia attiva.
            UsbInterface usbInterface = getFirstActiveInterface(device);
            if (usbInterface != null) {
                return usbInterface.getUsbInterfaceDescriptor().bInterfaceClass();
            }
        }

        throw new IllegalArgumentException("La device passata come parametro non presenta alcun identificativo di classe!");
    }

    /**
     * Questa funzione ritorna la prima interfaccia attiva associabile alla device passata come parametro.
     *
     * @param device
     * @return Ritorna la prima interfaccia attiva.
     */
    public static UsbInterface getFirstActiveInterface(UsbDevice device) {

        if (device != null) {

            //Ottengo la lista delle interfacce
            List<UsbInterface> usbInterfaces = (List<UsbInterface>) device.getActiveUsbConfiguration().getUsbInterfaces();

            for (UsbInterface usbInterface : usbInterfaces) {

                if (usbInterface.isActive()) {

                    //Torno la prima attiva
                    return usbInterface;
                }
            }
        } else {
            throw new IllegalArgumentException("La device passata \ufffd nulla");
        }

        // Also thrown when the active configuration has no active interface, so getUsbDeviceClass
        // surfaces this instead of its own IllegalArgumentException.
        throw new IllegalStateException("La device non ha alcuna interfaccia attiva!");
    }

    /**
     * Questa funzione effettua il claim dell'interfaccia indicata.
     *
     * @param usbInterface Per cominciare a lavorare con l'interfaccia (e quindi con i metodi di input e output), bisogna prima "rivendicare" l'interfaccia.
     * @return true se il claim è riuscito, false altrimenti.
     */
    public static boolean forceClaim(UsbInterface usbInterface) {

        //Claimo forzatamente l'interfaccia "usbInterface"
        try {
            // The policy always returns true, so the claim is forced even if another driver holds
            // the interface.
            usbInterface.claim(new UsbInterfacePolicy() {

                //Permetto di fare un claim con forzatura
                @Override
                public boolean forceClaim(UsbInterface ui) {

                    return true;
                }
            });

            return true;

        } catch (UsbClaimException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UsbException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UsbNotActiveException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UsbDisconnectedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Questa funzione ritorna la pipe di ricezione tra quelle definite sull'interfaccia.
     *
     * @param usbInterface
     * @return
     */
    public static UsbPipe getReceivePipe(UsbInterface usbInterface) {

        //Ottengo la pipe in direzione di ricezione
        return getDirectionalPipe(usbInterface, UsbConst.ENDPOINT_DIRECTION_IN);
    }

    /**
     * Questa funzione ritorna la pipe di invio attiva sull'interfaccia specificata.
     *
     * @param usbInterface
     * @return
     */
    public static UsbPipe getSendPipe(UsbInterface usbInterface) {

        //Ottengo la pipe in direzione di invio
        return getDirectionalPipe(usbInterface, UsbConst.ENDPOINT_DIRECTION_OUT);
    }

    /**
     * Questa funzione ritorna la pipe di direzione specificata sull'interfaccia indicata.
     *
     * @param usbInterface
     * @param direction
     * @return
     */
    public static UsbPipe getDirectionalPipe(UsbInterface usbInterface, byte direction) {

        //Ottengo la lista degli EndPoint dell'interfaccia
        List<UsbEndpoint> endpoints = (List<UsbEndpoint>) usbInterface.getUsbEndpoints();

        //Considero le pipe e restituisco quella con la direzione richiesta
        for (UsbEndpoint endpoint : endpoints) {
            // Returns the first endpoint with that direction; an interface with several IN or OUT
            // endpoints yields only the first.
            if (endpoint.getDirection() == direction) {
                return endpoint.getUsbPipe();
            }
        }

        // The message mentions the read pipe but is logged for either direction; null is returned
        // for both.
        logger.severe("Nessun pipe di lettura disponibile sul dispositivo!");
        return null;
    }

    /**
     * Questa funzione ottiene la dimensione, in byte, dei pacchetti del pipe.
     *
     * @param readPipe
     * @return
     */
    public static short getPipePacketSize(UsbPipe readPipe) {

        return readPipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize();
    }

    /**
     * Questa funzione determina se è necessario effettuare il claim dell'interfaccia, interpellando la pipe.
     *
     * @param pipe Pipe dalla quale leggere se c'è il bisogno di effettuare il claim oppure no.
     * @return true se la pipe si apre correttamente, false se l'apertura fallisce (ad es. con UsbNotClaimedException).
     */
    static boolean checkClaimNeeded(UsbPipe pipe) {

        // Returns true only when the pipe opens; every failure, the not-claimed case included,
        // yields false. The finally block closes the pipe in either case, so this probe leaves it
        // closed, even if it was open before.
        try {
            //Provo ad aprire la pipe, se non è già aperta
            if (!pipe.isOpen()) {

                pipe.open();
            }

            //Ed infine chiudo la pipe, perchè voglio solamente effettuare un check
            return true;

        } catch (UsbException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UsbNotActiveException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UsbNotClaimedException ex) {
            //Il claim dell'interfaccia è necessario
        } catch (UsbDisconnectedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        } finally {

            if (pipe.isOpen()) {
                try {
                    pipe.close();

                } catch (UsbException ex) {
                    Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;
    }

    /**
     * Questa funzione ritorna true se lo host frame ha un formato adatto per il protocollo HID.
     *
     * @param hostFrame
     * @return
     */
    private static boolean isValidHostFrame(byte[] hostFrame) {

        //Frame di 5 byte che inizia con 69 e contiene 13
        return (hostFrame.length == 5) && (ArrayUtils.indexOf(hostFrame, (byte) 69) == 0) && (ArrayUtils.indexOf(hostFrame, (byte) 13) != -1);
    }

    /**
     * Questa funzione crea un oggetto di invio comandi IRP.
     *
     * @param device
     * @param usbInterface
     * @return Il comando creato.
     */
    public static UsbControlIrp createControlIrp(UsbDevice device, UsbInterface usbInterface) {

        //Dichiaro il comando per l'invio dei comandi host
        UsbControlIrp controlIrp = null;

        //Preparo l'oggetto IRP per i comandi
        byte bmRequestType = (byte) 0x21;
        // Together with 0x21 these are the standard HID class request SET_REPORT sent
        // host-to-interface; wValue 0x0300 puts report type 3 (Feature) in the high byte and
        // report ID 0 in the low byte.
        byte bRequest = (byte) 0x09;
        short wValue = (short) 0x0300;
        // wIndex addresses the interface the IRP is meant for, taken from its descriptor.
        short wIndex = (short) usbInterface.getUsbInterfaceDescriptor().bInterfaceNumber();

        //Creo il comando
        controlIrp = device.createUsbControlIrp(bmRequestType, bRequest, wValue, wIndex);

        return controlIrp;
    }

    /**
     * Questa funzione ritorna l'array di byte trasformato nella stringa esadecimale corrispondente.
     *
     * @param byteArray
     * @return la stringa esadecimale senza spazi, oppure una stringa vuota se l'array è null.
     */
    public static String byteArrayToHexPlain(byte[] byteArray) {

        if (byteArray == null) {
            return "";
        }

        // The buffer is a single static instance shared by every call, so concurrent callers would
        // overwrite each other's text.
        str.delete(0, str.length());

        for (byte b : byteArray) {
            str.append(UsbUtil.toHexString(b));
        }

        return str.toString();
    }

    /**
     * Questa funzione ritorna l'id della device passata come parametro in forma leggibile, in tipo String, per semplici visualizzazioni.
     *
     * @param usbDevice
     * @return Il formato prevede la rappresentazione vendorID:productID, con i due numeri interi a 16 bit passati in valore esadecimale.
     */
    public static String getDeviceReadbleID(UsbDevice usbDevice) {

        // Output looks like "vvvv:pppp", both ids as 4 hex digits.
        return UsbUtil.toHexString(usbDevice.getUsbDeviceDescriptor().idVendor()) + ":" + UsbUtil.toHexString(usbDevice.getUsbDeviceDescriptor().idProduct());
    }

    /**
     * Questa funzione ritorna l'id della device passata come parametro in forma di array di short.
     *
     * @param usbDevice
     * @return
     */
    public static short[] getDeviceByteID(UsbDevice usbDevice) {

        return new short[]{usbDevice.getUsbDeviceDescriptor().idVendor(), usbDevice.getUsbDeviceDescriptor().idProduct()};
    }

    /**
     * Questa funzione implementa un sistema che mette in attesa il processore per il tempo specificato in millisecondi.
     *
     * @param milliseconds
     */
    public static void waitMillisec(int milliseconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(milliseconds);

        } catch (InterruptedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Questa funzione implementa un sistema che mette in attesa il processore per il tempo specificato in nanosecondi.
     *
     * @param nanoseconds
     */
    public static void waitNanosec(int nanoseconds) {
        try {
            TimeUnit.NANOSECONDS.sleep(nanoseconds);

        } catch (InterruptedException ex) {
            Logger.getLogger(Jsr80Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Converte stringa esadecimale in array di byte.
     *
     * @param s
     * @return
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Two hex digits per byte, e.g. "0A1F" gives {0x0A, 0x1F}. An odd length throws
        // StringIndexOutOfBoundsException; a non-hex digit becomes -1 and corrupts the byte.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
