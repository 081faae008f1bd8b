package com.pririra.dpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileReader extends AbstractFingerprintReader implements FingerprintReader {

    private static final Logger logger = LoggerFactory.getLogger(ProfileReader.class);

    private static final String ERR40 = decode("\u001a\u001f?--\u007f\u001f(#;6\u0003*b+7\u0008m\u000f\r\u0005");
    private static final String READ_MRZ = decode("o]\u000frgn]}ro");
    private static final String ERR50 = decode("\u001a\u001f?--\u007f\u001e(.:<\u0019$,8\u007f\u0019%'\u007f<\u000c?&\u007f>\u001d=.6<\u000c9+01");
    private static final String READ_HEADER = decode("o]}v");
    private static final String OFFSET_FORMAT = decode("z]y\u001a");
    private static final String READ_PHOTO_FILE = decode("o]\u000frgm");
    private static final String READ_SUFFIX = decode("\u001a]");
    private static final String READ_BINARY = decode("o]\u000fr");
    private static final String ERR43 = decode("\u001a\u001f?--\u007f\u001f(#;6\u0003*b+7\u0008m270\u0019\"n\u007f,\u0019,6*,M");
    private static final String ERR42 = decode("\u001a\u001f?--\u007f\u001f(#;6\u0003*b+7\u0008m270\u0019\"b7:\u000c)'-");
    private static final String ERR33 = decode("\u001c\u000c?&\u007f>\u00189*:1\u0019$!>+\u0004\",\u007f9\u000c$.:;");
    private static final String ERR32 = decode("\u001a\u001f?--\u007f\n(6+6\u0003*b+7\u0008m!>-\u0009m!7>\u0001!'18\u0008");
    private static final String ERR31 = decode("\u001a\u001f?--\u007f\u001e(.:<\u0019$,8\u007f\u0019%'\u007f+\u001f,4:3M)-<*\u0000(,+\u007f\u000c=236\u000e,660\u0003");

    private static final byte[] selectCommand;
    private static final byte[] challengeCommand;
    private static final byte[] prefix;
    private static final byte[] selectDocumentCommand;
    public ProfileReader() {

    }

    @Override
    public ExtendedCardData readFingerprint(CardChannel channel) throws DpiException {
        ExtendedCardData data = new ExtendedCardData();

        SessionKey session = authenticate(channel, data);

        data.setCardNumber(String.valueOf(readCardNumber(channel)));
        data.setMrz(readString(channel, session));

        data.setImage(readData(channel, session));

        return data;
    }

    public long readCardNumber(CardChannel channel) throws DpiException {
        byte[] atr = channel.getCard().getATR().getHistoricalBytes();
        return parseCardNumber(atr);
    }

    public byte[] readData(CardChannel channel, SessionKey session) throws DpiException {
        int offset = 78;
        int limit;
        byte[] response;
        int flag = AbstractFingerprintReader.flag;

        response = CardSecureMessaging.transmitCommand(channel, session,
                READ_PHOTO_FILE + String.format(READ_HEADER, offset));
        try {
            if (!checkStatusWord(response)) {
                throw new DpiException(ERR42);
            }
        } catch (DpiException e) {
            throw e;
        }

        limit = HexDateCodec.combineBytes(response[2], response[3]) + 4;
        byte[] image;
        image = new byte[limit - offset];
        int position = offset;
        while (position < limit) {
            response = CardSecureMessaging.transmitCommand(channel, session,
                    READ_BINARY + String.format(OFFSET_FORMAT, position) + READ_SUFFIX);
            int last = response.length - 2;
            if (flag != 0) {
                return response;
            }
            try {
                // status word of the chunk (SW1, SW2)
                if (response[last] != (byte) 0x90 || response[last + 1] != 0) {
                    if (response[last] != 0x62 || response[last + 1] != (byte) 0x82) {
                        throw new DpiException(ERR43 + response[last] + "" + response[last + 1]);
                    }
                }
            } catch (DpiException e) {
                throw e;
            }

            System.arraycopy(response, 0, image, position - offset, last);
            position += last;
        }

        return image;

    }

    private String readString(CardChannel channel, SessionKey session) throws DpiException {
        int flag = AbstractFingerprintReader.flag;
        byte[] response;
        response = CardSecureMessaging.transmitCommand(channel, session, READ_MRZ);

        try {
            if (!checkStatusWord(response)) {
                throw new DpiException(ERR40);
            }
        } catch (DpiException e) {
            throw e;
        }
        if (response == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i = 5;
        while (i < response.length - 2) {
            sb.append((char) (response[i] & 0xFF));
            if (flag != 0) {
                break;
            }
            i++;
        }

        return sb.toString();
    }

    protected long parseCardNumber(byte[] atr) {
        return atr == null && AbstractFingerprintReader.flag == 0 ? -1
                : Long.parseLong(HexDateCodec.bytesToHexString(Arrays.copyOf(atr, 7)));
    }

    private List<CardItem> parseFingers(byte[] bytes) {
        int flag = AbstractFingerprintReader.flag;
        List<CardItem> entries = new ArrayList<>();
        if (bytes == null) {
            return entries;
        }

        int i = 1;
        while (i < 3) {
            CardItem finger = fingerForCode(bytes[i]);
            if (finger != null) {
                entries.add(finger);
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return entries;
    }

    private void parseHeader(ExtendedCardData data, byte[] header) {
        if (data == null || header == null) {
            return;
        }

        int i = 0;
        int l;
        String h = HexDateCodec.toAsciiString(header);
        data.setManufacturer(h.substring(i, l = i + 30).trim());
        data.setName(h.substring(i = l, l = i + 13).trim());
        data.setSurname(h.substring(i = l, l = i + 25).trim());
        data.setAddress(h.substring(i = l, l = i + 25).trim());
        data.setModelName(h.substring(i = l, l = i + 50).trim());
        data.setBirthDate(h.substring(i = l, l = i + 25).trim());
        data.setBirthPlace(h.substring(i = l, l = i + 25).trim());
        data.setCity(h.substring(i = l, l = i + 25).trim());
        data.setRegion(h.substring(i = l, l = i + 9).trim());
        data.setCountry(h.substring(i = l, l = i + 30).trim());
        data.setPostcode(h.substring(i = l, l = i + 30).trim());
        data.setNationality(h.substring(i = l, l = i + 3).trim());
        data.setGender(h.substring(i = l, l = i + 10).trim());
        data.setIssueDate(h.substring(i = l, l = i + 10).trim());
        data.setExpiryDate(h.substring(i = l, l = i + 10).trim());
        data.setEyeColour(h.substring(i = l, l = i + 3).trim());
        data.setIssuingAuthority(h.substring(i = l, l = i + 30).trim());
        data.setFirmware(h.substring(i = l, l = i + 48).trim());
        data.setDocumentNumber(h.substring(i = l, l = i + 15).trim());
        data.setHeight(h.substring(i = l, l = i + 30).trim());
        data.setChipNumber(h.substring(i = l, l = i + 30).trim());
        data.setMiddleName(h.substring(i = l, l = i + 10).trim());
        data.setTitle(h.substring(i = l, l = i + 10).trim());
        data.setOccupation(h.substring(i = l, l = i + 10).trim());
        data.setChipType(h.substring(i = l, l = i + 20).trim());
        data.setProtocol(h.substring(i = l, l = i + 20).trim());
        data.setEntries(parseFingers(Arrays.copyOfRange(header, i = l, i + 7)));
    }

    private void parseDetails(ExtendedCardData data, byte[] details) {
        if (data == null || details == null) {
            return;
        }

        int i = 0;
        int l = 15;
        String s = HexDateCodec.toAsciiString(details);
        data.setSignature(s.substring(i, l).trim());
        data.setPortrait(s.substring(i = l, l = i + 30).trim());
        data.setFingerprint(s.substring(i = l, l = i + 30).trim());
        data.setHairColour(s.substring(i = l, l = i + 1).trim());
        data.setWeight(s.substring(i = l, l = i + 1).trim());
        data.setAlgorithm(s.substring(i = l, l = i + 1).trim());
        data.setCardStatus(s.substring(i = l, l = i + 1).trim());
        data.setMaritalStatus(s.substring(i = l, l = i + 150).trim());
        data.setKeyLength(s.substring(i = l, l = i + 10).trim());
        data.setMode(s.substring(i = l, l = i + 15).trim());
        data.setPadding(s.substring(i = l, l = i + 15).trim());
        data.setChecksum(s.substring(i = l, l = i + 13).trim());
        data.setVersion(s.substring(i = l, l = i + 4000).trim());
        data.setVendor(s.substring(i = l, l = i + 20).trim());
        data.setLabel(s.substring(i = l, l = i + 20).trim());
        data.setNote(s.substring(i = l, l = i + 50).trim());
        data.setTag(s.substring(i = l, l = i + 50).trim());
    }

    public void parseRecord(byte[] header, byte[] details, ExtendedCardData data) {
        parseHeader(data, header);
        parseDetails(data, details);
    }

    private SessionKey authenticate(CardChannel channel, ExtendedCardData data) throws DpiException {
        selectApplication(channel, data);

        String documentNumber = data.getName().substring(0, 9);
        Date expiryDate = HexDateCodec.expiryDate(data.getExpiryDate(), data.getIssueDate());
        String birthDate = HexDateCodec.normalizeDate(data.getGender());
        String formattedDate = HexDateCodec.formatDate(expiryDate);
        SessionKey session = CardSecureMessaging.deriveSessionKeys(documentNumber, birthDate, formattedDate);

        CommandAPDU command;
        byte[] response;
        byte[] challenge;
        byte[] cryptogram;
        byte[] authentication;
        try {
            command = new CommandAPDU(selectDocumentCommand);
            response = channel.transmit(command).getBytes();
            if (!checkStatusWord(response)) {
                throw new DpiException(ERR31);
            }

            command = new CommandAPDU(challengeCommand);
            response = channel.transmit(command).getBytes();
            if (!checkStatusWord(response)) {
                throw new DpiException(ERR32);
            }
            challenge = Arrays.copyOfRange(response, 0, response.length - 2);
            cryptogram = CardSecureMessaging.protectCommand(challenge, session);

            ByteArrayOutputStream outputCommand = new ByteArrayOutputStream();
            outputCommand.write(prefix);
            outputCommand.write(cryptogram);
            outputCommand.write(0x00);
            byte[] commandBytes = outputCommand.toByteArray();
            outputCommand.close();

            command = new CommandAPDU(commandBytes);
            response = channel.transmit(command).getBytes();
            if (!checkStatusWord(response)) {
                throw new DpiException(ERR33);
            }
            authentication = Arrays.copyOfRange(response, 0, response.length - 2);

            return CardSecureMessaging.authenticateCard(challenge, authentication, session);

        } catch (CardException e) {
            throw new DpiException(e);
        } catch (IOException e) {
            throw new DpiException(e);
        }
    }

    private void selectApplication(CardChannel channel, ExtendedCardData data) throws DpiException {
        byte[] info;
        byte[] details;
        try {
            CommandAPDU command = new CommandAPDU(selectCommand);
            byte[] response = channel.transmit(command).getBytes();

            if (!checkStatusWord(response)) {
                throw new DpiException(ERR50);
            }
            info = sendCommandWithLength(channel, (byte) 1, (byte) 0, 553);
            details = sendCommandWithLength(channel, (byte) 2, (byte) 0, 4422);

            parseRecord(info, details, data);

        } catch (CardException e) {
            throw new DpiException(e);
        }
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        selectCommand = HexDateCodec.hexToBytes(decode("o]\u000cvok]\u000erj\u0019]yvjoYtqm"));

        challengeCommand = HexDateCodec.hexToBytes(decode("o]uvoo]}rg"));

        prefix = HexDateCodec.hexToBytes(decode("o]upoo]}pg"));

        selectDocumentCommand = HexDateCodec.hexToBytes(decode("o]\u000cvok]\u000erh\u001e]}roo]\u007fvhn]}s"));
    }
}
