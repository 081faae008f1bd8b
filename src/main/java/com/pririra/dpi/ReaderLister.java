package com.pririra.dpi;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Lists available PC/SC readers.
 */
public class ReaderLister {
    private static final String errorMessage;
    public List<String> listReaders() throws DpiException {
        boolean flag = CardData.flag;
        CardTerminals terminals = TerminalFactory.getDefault().terminals();
        List<String> devices = new ArrayList<>();
        try {
            for (CardTerminal terminal : terminals.list()) {
                devices.add(terminal.getName());
                if (flag) {
                    break;
                }
            }
        } catch (CardException e) {
            throw new DpiException(errorMessage, e);
        } catch (Exception e) {
            throw new DpiException(e);
        }
        return devices;
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        errorMessage = decode("8wmSB]ivOD\u0014kx\u001cD\u0015`?_Q\u000fa?NU\u001cazNC");
    }
}
