package com.pririra.dpi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class HexDateCodec {
    private static final SimpleDateFormat inputDateFormat;
    private static final SimpleDateFormat outputDateFormat;

    private static final String[] monthNames;

    public static String toSpacedHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i] & 255).toUpperCase();
            if (str.length() == 1)
                stringBuilder.append(0);
            stringBuilder.append(str).append(" ");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i] & 255).toUpperCase();
            if (str.length() == 1)
                stringBuilder.append("0");
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        } else {
            int length = hex.length();
            byte[] bytes = new byte[length / 2];
            for (int i = 0; i < length; i += 2)
                bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            return bytes;
        }
    }

    public static String toAsciiString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            stringBuilder.append((char) (bytes[i] & 255));
        return stringBuilder.toString();
    }

    public static int bytesToInt(byte[] bytes) {
        return Integer.parseUnsignedInt(toSpacedHex(bytes).replace(" ", ""), 16);
    }

    public static Date parseDate(String date) throws DpiException {
        if (date == null)
            return null;
        if (date.length() == 9) {
            String monthName = date.substring(2, 5);
            int month = 1 + Arrays.asList(monthNames).indexOf(monthName);
            date = date.substring(0, 2) + "/" + String.format(messages[3], month) + "/" + date.substring(5, 9);
        } else {
            if (date.length() != 10)
                throw new DpiException(messages[5] + date + messages[4]);
        }
        try {
            return inputDateFormat.parse(date);
        } catch (ParseException parseException) {
            throw new DpiException(messages[2] + date + messages[1], parseException);
        }
    }

    public static String formatDate(Date date) {
        return outputDateFormat.format(date);
    }

    public static String normalizeDate(String date) throws DpiException {
        return formatDate(parseDate(date));
    }

    public static Date expiryDate(String expiryDate, String issueDate) throws DpiException {
        if (expiryDate == null)
            return null;
        if (expiryDate.equalsIgnoreCase(messages[0])) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseDate(issueDate));
            calendar.add(Calendar.YEAR, 10);
            calendar.add(Calendar.DATE, -1);
            return calendar.getTime();
        }
        return parseDate(expiryDate);
    }

    public static long hexToLong(String hex) {
        return Long.parseLong(hex.replace(" ", ""), 16);
    }

    public static byte[] stripTrailingZeros(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0)
            i--;
        return Arrays.copyOf(bytes, i + 1);
    }

    public static String byteToHex(byte value) {
        byte high = (byte) ((value & 240) >>> 4);
        byte low = (byte) (value & 15);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Integer.toHexString(high)).append(Integer.toHexString(low));
        return stringBuilder.toString().toUpperCase();
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            stringBuilder.append(byteToHex(bytes[i]));
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
    }

    public static int combineBytes(byte high, byte low) {
        return (high & 255) << 8 | low & 255;
    }

    public static int flag = 0;
    private static final String[] messages;

    // Decodes the message table and the month name table
    static {
        String[] strings = new String[8];
        String[] decodedMessages = null;
        byte flag = -1;
        String str = "~\u0005:d\u000e~\u00057u\r";
        String[] str_array_ref = strings;
        int index = 0;
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[i] ^= key;
            }
            String s = new String(chars).intern();
            switch (flag) {
                case 0:
                    str_array_ref[index] = s;
                    flag = 1;
                    str = "~%\u0008@$^/^E)C.^\u0006";
                    str_array_ref = strings;
                    index = 2;
                    break;
                case 1:
                    str_array_ref[index] = s;
                    flag = 2;
                    str = "\u0012{LE";
                    str_array_ref = strings;
                    index = 3;
                    break;
                case 2:
                    str_array_ref[index] = s;
                    flag = 3;
                    str = "\u0010";
                    str_array_ref = strings;
                    index = 4;
                    break;
                case 3:
                    str_array_ref[index] = s;
                    flag = 4;
                    str = "~%\u0008@$^/^E)C.^M-Y,\nIh\u0010";
                    str_array_ref = strings;
                    index = 5;
                    break;
                case 4:
                    str_array_ref[index] = s;
                    flag = 5;
                    str = "N23l,S";
                    str_array_ref = strings;
                    index = 6;
                    break;
                case 5:
                    str_array_ref[index] = s;
                    flag = 6;
                    str = "S/Ql\u0005\u00182\u0007X1";
                    str_array_ref = strings;
                    index = 7;
                    break;
                case 6:
                    str_array_ref[index] = s;
                    decodedMessages = strings;
                    strings = new String[12];
                    str_array_ref = strings;
                    flag = 7;
                    str = "}\n0";
                    index = 0;
                    break;
                case 7:
                    str_array_ref[index] = s;
                    flag = 8;
                    str = "q\u000e<";
                    str_array_ref = strings;
                    index = 1;
                    break;
                case 8:
                    str_array_ref[index] = s;
                    flag = 9;
                    str = "z\n,";
                    str_array_ref = strings;
                    index = 2;
                    break;
                case 9:
                    str_array_ref[index] = s;
                    flag = 10;
                    str = "v\u001b,";
                    str_array_ref = strings;
                    index = 3;
                    break;
                case 10:
                    str_array_ref[index] = s;
                    flag = 11;
                    str = "z\n'";
                    str_array_ref = strings;
                    index = 4;
                    break;
                case 11:
                    str_array_ref[index] = s;
                    flag = 12;
                    str = "}\u001e0";
                    str_array_ref = strings;
                    index = 5;
                    break;
                case 12:
                    str_array_ref[index] = s;
                    flag = 13;
                    str = "}\u001e2";
                    str_array_ref = strings;
                    index = 6;
                    break;
                case 13:
                    str_array_ref[index] = s;
                    flag = 14;
                    str = "v\u001e9";
                    str_array_ref = strings;
                    index = 7;
                    break;
                case 14:
                    str_array_ref[index] = s;
                    flag = 15;
                    str = "d\u000e.";
                    str_array_ref = strings;
                    index = 8;
                    break;
                case 15:
                    str_array_ref[index] = s;
                    flag = 16;
                    str = "x\u0008*";
                    str_array_ref = strings;
                    index = 9;
                    break;
                case 16:
                    str_array_ref[index] = s;
                    flag = 17;
                    str = "y\u0004(";
                    str_array_ref = strings;
                    index = 10;
                    break;
                case 17:
                    str_array_ref[index] = s;
                    flag = 18;
                    str = "s\u000e=";
                    str_array_ref = strings;
                    index = 11;
                    break;
                case 18:
                    str_array_ref[index] = s;
                    break decode;
                default:
                    str_array_ref[index] = s;
                    flag = 0;
                    str = "\u0010";
                    str_array_ref = strings;
                    index = 1;
            }
        }
        messages = decodedMessages;
        monthNames = strings;
        inputDateFormat = new SimpleDateFormat(messages[7]);
        outputDateFormat = new SimpleDateFormat(messages[6]);
    }
}
