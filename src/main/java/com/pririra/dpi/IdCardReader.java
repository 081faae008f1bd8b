package com.pririra.dpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class IdCardReader extends AbstractFingerprintReader implements FingerprintReader {

    /* Raw bytes of the command APDUs below */
    private final static byte[] appFileId;
    private final static byte[] serialFileId;
    private final static byte[] itemsFileId;
    private final static byte[] addressFileId;
    private final static byte[] dateFileId;
    private final static byte[] extraFileId;
    private final static byte[] readSerialBytes;
    private final static byte[] readItemsBytes;

    private static final CommandAPDU selectPrimaryCmd;
    private static final CommandAPDU selectBasicCmd;
    private static final CommandAPDU selectSerialCmd;
    private static final CommandAPDU selectItemsCmd;
    private static final CommandAPDU selectAddressCmd;
    private static final CommandAPDU selectDateCmd;
    private static final CommandAPDU selectExtraCmd;
    private static final CommandAPDU readSerialCmd;
    private static final CommandAPDU readItemsCmd;

    private static final String[] errorMessages;

    public ExtendedCardData readBasicInfo(CardChannel cardChannel)
        throws DpiException {
        try {
                /* Select basic data file */
            ResponseAPDU apduOut = cardChannel.transmit(selectBasicCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[4]);
            }
            /* Select address data file */
            apduOut = cardChannel.transmit(selectAddressCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[3]);
            }
            /* Select date data file */
            apduOut = cardChannel.transmit(selectDateCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[6]);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            /* Read first chunk of basic data */
            byte[] outputData = sendCommand(cardChannel, (byte) 0x00, (byte) 0x00,
                (byte) 0xFF);
            /* Remove padding bytes from chunk value */
            outputData = HexDateCodec.stripTrailingZeros(outputData);
            baos.write(outputData);
            /* Read second chunk of basic data */
            outputData = sendCommand(cardChannel, (byte) 0x00, (byte) 0xFF,
                (byte) 0xFF);
            /* Remove padding bytes from chunk value */
            outputData = HexDateCodec.stripTrailingZeros(outputData);
            baos.write(outputData);
            /* Select additional data file */
            apduOut = cardChannel.transmit(selectExtraCmd);
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[5]);
            }
            /* Read first chunk of additional data */
            outputData = sendCommand(cardChannel, (byte) 0x00, (byte) 0x00,
                (byte) 0xFF);
            /* Remove padding bytes from chunk value */
            outputData = HexDateCodec.stripTrailingZeros(outputData);
            baos.write(outputData);
            /* Read second chunk of additional data */
            outputData = sendCommand(cardChannel, (byte) 0x00, (byte) 0xFF,
                (byte) 0xFF);
            /* Remove padding bytes from chunk value */
            outputData = HexDateCodec.stripTrailingZeros(outputData);
            baos.write(outputData);
            /* Parse complete data value */
            return parseCardInfo(baos.toByteArray());
        }
        catch(CardException ex) {
            throw new DpiException(ex);
        }
        catch(IOException ex) {
            throw new DpiException(ex);
        }
    }


    public String readText(CardChannel cardChannel)
        throws DpiException {
        try {
            /* Select the main file */
            ResponseAPDU apduOut = cardChannel.transmit(selectPrimaryCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[2]);
            }
            byte[] outputData = sendCommand(cardChannel, (byte) 0x81, (byte) 0, (byte) 0x5D);
            StringBuilder resultBuf = new StringBuilder();
            for (int i = 5; i < outputData.length; i++) {
                resultBuf.append((char) (outputData[i] & 0xFF));
            }
            return resultBuf.toString();
        }
        catch(CardException e) {
            throw new DpiException(e);
        }
    }

    public long readSerialNumber(CardChannel cardChannel)
        throws DpiException {
        try {
            /* Select the serial number file */
            ResponseAPDU apduOut = cardChannel.transmit(selectSerialCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[0] + HexDateCodec.toSpacedHex(serialFileId));
            }
            /* Read the serial number file */
            apduOut = cardChannel.transmit(readSerialCmd);
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[1]);
            }
            byte[] data = apduOut.getBytes();
            final int SERIAL_LENGTH = 4;
            if (data.length < 15 + SERIAL_LENGTH) {
                throw new DpiException(errorMessages[1]);
            }
            byte[] serialBytes = new byte[SERIAL_LENGTH];
            /*
             * Extract the serial number part of the serial number file.
             * It starts at 16th byte.
             */
            System.arraycopy(data, 15, serialBytes, 0, SERIAL_LENGTH);
            return HexDateCodec.hexToLong(HexDateCodec.toSpacedHex(serialBytes));
        }
        catch(CardException e) {
            throw new DpiException(e);
        }
    }

    public byte[] readPhoto(CardChannel cardChannel)
        throws DpiException {
        try {
            /* Select the main file */
            ResponseAPDU apduOut = cardChannel.transmit(selectPrimaryCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[7]);
            }
            final byte packetNum = (byte) 0x82;
            final byte reqLength = 0x0;
            final int iterLength = 256;
            /* Read first chunk of data */
            byte[] outputData = sendCommand(cardChannel, packetNum, (byte) 0, reqLength);
            if (outputData == null || outputData.length < 4) {
                throw new DpiException(errorMessages[7]);
            }
            byte[] lengthBytes = new byte[2];
            lengthBytes[0] = outputData[2];
            lengthBytes[1] = outputData[3];
            int length = HexDateCodec.bytesToInt(lengthBytes) + 4;
            if (length < 104 || length > 0xFFFF + 4) {
                throw new DpiException(errorMessages[7]);
            }
            int remains = length % iterLength;
            byte[] fullOutData = new byte[length];
            copyChunk(outputData, fullOutData, 0, Math.min(iterLength, length));
            final int fullIter = length / iterLength;
            for(int i = 1; i < fullIter; i++) {
                outputData = sendCommand(cardChannel, (byte) i, (byte) 0, (byte) 0);
                copyChunk(outputData, fullOutData, i * iterLength, iterLength);
            }
            if(remains > 0) {
                outputData = sendCommand(cardChannel, (byte) (length / iterLength), (byte) 0, (byte) remains);
                copyChunk(outputData, fullOutData, length - remains, remains);
            }
            byte[] resultData = new byte[length - 104];
            System.arraycopy(fullOutData, 104, resultData, 0, length - 104);
            /* return full response value */
            return resultData;
        }
        catch(CardException e) {
            throw new DpiException(e);
        }
    }

    public List<CardItem> readItems(CardChannel cardChannel)
        throws DpiException {
        try {
            List<CardItem> list = new ArrayList<CardItem>();
            /* Select the items file */
            ResponseAPDU apduOut = cardChannel.transmit(selectItemsCmd);
            /* check the provided status word */
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[8]);
            }
            /* Read the items file */
            apduOut = cardChannel.transmit(readItemsCmd);
            if (!isSuccess(apduOut)) {
                throw new DpiException(errorMessages[11]);
            }
            byte[] data = apduOut.getBytes();
            if(data.length > 1) {
                int dataLen = data[1];
                if (data.length == dataLen + 4) {
                    for(int i = 0; i < dataLen; i++) {
                        CardItem item = AbstractFingerprintReader.fingerForCode(data[i + 2]);
                        if(item != null) {
                            list.add(item);
                        }
                    }
                }
                else {
                    throw new DpiException(errorMessages[9]);
                }
            } else {
                throw new DpiException(errorMessages[10]);
            }
            return list;
        }
        catch(CardException e) {
            throw new DpiException(e);
        }
    }

    @Override
    public ExtendedCardData readFingerprint(CardChannel cardChannel)
        throws DpiException {
        ExtendedCardData cardData = readBasicInfo(cardChannel);
        cardData.setMrz(readText(cardChannel));
        cardData.setRawData(readPhoto(cardChannel));
        cardData.setCardNumber(String.valueOf(readSerialNumber(cardChannel)));
        cardData.setEntries(readItems(cardChannel));
        return cardData;
    }

    private static void copyChunk(byte[] chunk, byte[] target, int offset, int count)
        throws DpiException {
        if (chunk == null || chunk.length < count) {
            throw new DpiException(errorMessages[7]);
        }
        System.arraycopy(chunk, 0, target, offset, count);
    }

    private ExtendedCardData parseCardInfo(byte[] bytes) {
        String srData = HexDateCodec.toAsciiString(bytes);
        ExtendedCardData cardData = new ExtendedCardData();
        int setIndex = 0;
        cardData.setName(srData.substring(setIndex, setIndex += 13).trim()); //13
        cardData.setSurname(srData.substring(setIndex, setIndex += 25).trim()); //25
        cardData.setAddress(srData.substring(setIndex, setIndex += 25).trim()); //25
        cardData.setBirthDate(srData.substring(setIndex, setIndex += 25).trim()); //25
        cardData.setBirthPlace(srData.substring(setIndex, setIndex += 25).trim()); //25
        cardData.setCity(srData.substring(setIndex, setIndex += 25).trim());
        cardData.setRegion(srData.substring(setIndex, setIndex += 9).trim());
        cardData.setPostcode(srData.substring(setIndex, setIndex += 30).trim());
        cardData.setCountry(srData.substring(setIndex, setIndex += 30).trim()); //30
        cardData.setNationality(srData.substring(setIndex, setIndex += 30).trim());
        cardData.setGender(srData.substring(setIndex, setIndex += 10).trim());
        cardData.setIssueDate(srData.substring(setIndex, setIndex += 10).trim());
        cardData.setExpiryDate(srData.substring(setIndex, setIndex += 10).trim());
        cardData.setDocumentNumber(srData.substring(setIndex, setIndex += 7).trim());
        cardData.setChipNumber(srData.substring(setIndex, setIndex += 30).trim()); //30
        cardData.setHeight(srData.substring(setIndex, setIndex += 30).trim()); //30
        cardData.setEyeColour(srData.substring(setIndex, setIndex += 30).trim());
        cardData.setHairColour(srData.substring(setIndex++, setIndex).trim());
        cardData.setWeight(srData.substring(setIndex++, setIndex).trim());
        cardData.setIssuingAuthority(srData.substring(setIndex, setIndex += 30).trim());
        cardData.setMiddleName(srData.substring(setIndex, setIndex += 5).trim());
        cardData.setTitle(srData.substring(setIndex, setIndex += 5).trim());
        cardData.setOccupation(srData.substring(setIndex, setIndex += 5).trim());
        setIndex += 185;
        cardData.setMaritalStatus(srData.substring(setIndex, setIndex += 40));
        cardData.setSignature(srData.substring(setIndex, setIndex += 15).trim()); //15
        cardData.setFingerprint(srData.substring(setIndex, setIndex += 30).trim()); //30
        cardData.setPortrait(srData.substring(setIndex, setIndex += 30).trim()); //30
        cardData.setCardStatus(srData.substring(setIndex++, setIndex).trim());
        return cardData;
    }

    /* Reverses the character scrambling applied to the embedded strings */
    private static String unscramble(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        final String[] serialMessages = new String[12];
        serialMessages[0] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hk\u0014\u001eyH");
        serialMessages[1] = unscramble("-\u007f\u000f\u001dnH\u007f\u0018\u0013x\u0001c\u001aRh\u0000h]\u0001y\u001ad\u001c\u001e<\u0006x\u0010\u0010y\u001a");
        serialMessages[2] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u001c\u007f\u001c\u0004y\u0004-\u0019\u001d\u007f\u001d`\u0018\u001chHl\r\u0002p\u0001n\u001c\u0006u\u0007c");
        serialMessages[3] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u0018h\u000f\u0001s\u0006l\u0011Rx\u0009y\u001cRz\u0007a\u0019\u0017n");
        serialMessages[4] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u0005l\u000e\u0006y\u001a-\u001b\u001bp\r");
        serialMessages[5] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u0009i\u0019\u001bh\u0001b\u0013\u0013pHi\u001c\u0006}Hk\u0014\u001ey");
        serialMessages[6] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u0018h\u000f\u0001s\u0006l\u0011Rx\u0009y\u001cRz\u0001a\u0018");
        serialMessages[7] = unscramble("-\u007f\u000f\u001dnH\u007f\u0018\u0013x\u0001c\u001aRh\u0000h]\u0002t\u0007y\u0012");
        serialMessages[8] = unscramble("-\u007f\u000f\u001dnH~\u0018\u001ey\u000by\u0014\u001c{Hy\u0015\u0017<\u000ed\u0013\u0015y\u001a}\u000f\u001br\u001c-\u001b\u001bp\r");
        serialMessages[9] = unscramble("!c\u000b\u0013p\u0001i]\u0014u\u0006j\u0018\u0000l\u001ad\u0013\u0006<\u000cl\u0009\u0013<\u0004h\u0013\u0015h\u0000");
        serialMessages[10] = unscramble("-`\r\u0006eHk\u0014\u001c{\r\u007f\r\u0000u\u0006y]\u0016}\u001cl");
        serialMessages[11] = unscramble("-\u007f\u000f\u001dnH\u007f\u0018\u0013x\u0001c\u001aRh\u0000h]\u0014u\u0006j\u0018\u0000l\u001ad\u0013\u0006<\u000ed\u0011\u0017");
        errorMessages = serialMessages;
        appFileId = HexDateCodec.hexToBytes(unscramble("X=<F,X=>B.[KMB"));
        serialFileId = HexDateCodec.hexToBytes(unscramble("X=<F,P=>B.ZKM@"));
        itemsFileId = HexDateCodec.hexToBytes(unscramble("X=<F,P=>B.ZKMA"));
        addressFileId = HexDateCodec.hexToBytes(unscramble("X=<F,Y=>B.,KMC"));
        dateFileId = HexDateCodec.hexToBytes(unscramble("X=<F,Z=>B.X=MC"));
        extraFileId = HexDateCodec.hexToBytes(unscramble("X=<F,Z=>B.X=M@"));
        readSerialBytes = HexDateCodec.hexToBytes(unscramble("X=?B,X=MB,"));
        readItemsBytes = HexDateCodec.hexToBytes(unscramble("X=?B,X=MB,"));
        selectPrimaryCmd = new CommandAPDU(selectBytes);
        selectBasicCmd = new CommandAPDU(appFileId);
        selectSerialCmd = new CommandAPDU(serialFileId);
        selectItemsCmd = new CommandAPDU(itemsFileId);
        selectAddressCmd = new CommandAPDU(addressFileId);
        selectDateCmd = new CommandAPDU(dateFileId);
        selectExtraCmd = new CommandAPDU(extraFileId);
        readSerialCmd = new CommandAPDU(readSerialBytes);
        readItemsCmd = new CommandAPDU(readItemsBytes);
    }

}
