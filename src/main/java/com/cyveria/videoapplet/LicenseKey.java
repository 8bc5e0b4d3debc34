/*
 * Reads an encrypted license record from a stream, decrypts it with an eight-round 64-bit block
 * cipher keyed by a 16-character string, and parses the plaintext into a host name, an expiry
 * date, a time limit and an optional host-check mode. Each constructor runs the whole chain:
 * parseStream reads the length header and padded ciphertext, packKey packs the key, decryptBlocks
 * builds the key schedules and decrypts block by block through cryptBlock and mulMod, and
 * parseFields fills the fields. isKeyValid, isDateValid and matchesHostName then test those
 * fields, and parseFields also sets the shared AppletConfig.serverPresent flag. fetchUrlContent
 * and decryptFileFields are static helpers outside this chain.
 */
package com.cyveria.videoapplet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class for license key validation and parsing
 */
class LicenseKey {

    /**
     * Plaintext length from the two-byte header; the ciphertext after it is this length rounded up
     * to a multiple of 8.
     */
    short recordLength;
    int paddedLength;
    byte[] headerBytes,
            cipherBytes,
            plainBytes;
    /**
     * The 16-character key packed two characters per short, filled by packKey.
     */
    short[] roundKeys;
    /**
     * Receives the host-name bytes of the plaintext; parseStream sizes it to the record length
     * minus six.
     */
    private byte[] keyBuffer;
    private String keyUrl = null;
    private DataInputStream stream;
    private int keyYear, keyMonth, keyDay, timeLimit; // expiry date and time limit; keyMonth is zero-based
    /**
     * Replaced by the record's mode byte, or kept at -1 when a constructor was told not to check
     * the host name. At -1, parseFields reads no mode byte. A mode of 1 clears
     * AppletConfig.serverPresent.
     */
    private int hostCheckMode = 0;
    /**
     * Year that isKeyValid accepts as meaning no expiry, even though it is above MAX_YEAR.
     */
    public static final int UNLIMITED_YEAR = 2099;
    public static final int MIN_YEAR = 2000;
    public static final int MAX_YEAR = 2030;
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public LicenseKey(char[] key, DataInputStream stream)
            throws IOException {
        this.parseStream(stream, key);
    }

    public LicenseKey(String key, DataInputStream stream)
            throws IOException {
        this.parseStream(stream, key.toCharArray());
    }

    /**
     * With okCheckHostname false, hostCheckMode is set to -1 before parsing, so the record is read
     * without a mode byte. The two-argument constructors leave it at 0 and expect one.
     */
    public LicenseKey(char[] key, DataInputStream stream, boolean okCheckHostname)
            throws IOException {
        this.hostCheckMode = (okCheckHostname ? 0 : -1);
        this.parseStream(stream, key);
    }

    public LicenseKey(String key, DataInputStream stream, boolean okCheckHostname)
            throws IOException {
        this.hostCheckMode = (okCheckHostname ? 0 : -1);
        this.parseStream(stream, key.toCharArray());
    }

    private void parseStream(DataInputStream stream, char[] key)
            throws IOException {
        this.stream = stream;
        headerBytes = new byte[2]; // header length
        roundKeys = new short[8]; // packed 128-bit key

        // The header holds the plaintext length, with byte 1 as the high byte and byte 0 as the
        // low byte.
        stream.read(headerBytes, 0, 2);
        recordLength = (short) (headerBytes[1] << 8);
        recordLengthLow = headerBytes[0];
        recordLength |= recordLengthLow;
        // Below six bytes, the host-name length computed further down would be negative.
        if (recordLength < 6) {
            throw new IOException("Invalid license key record length: " + recordLength);
        }

        // read the ciphertext
        paddedLength = (recordLength / 8) * 8;
        // Rounds up to the cipher's 8-byte block size: 13 becomes 8 and then 16, while 16 stays
        // 16.
        if ((recordLength % 8) != 0) {
            paddedLength += 8; // align length to cipher block size
        }
        cipherBytes = new byte[paddedLength];
        plainBytes = new byte[paddedLength];

        stream.read(cipherBytes, 0, paddedLength);

        // main decryption routine
        packKey(roundKeys, key);
        // Because paddedLength is a whole number of blocks, the block loop can reach recordLength
        // without running past either array.
        decryptBlocks(
                roundKeys, // packed key
                cipherBytes, // encrypted
                plainBytes, // destination
                recordLength); // ciphertext length

        // Six bytes are subtracted, matching the two year bytes, month, day and two time-limit
        // bytes that parseFields reads after the host name. A 20-byte record leaves 14 bytes for
        // the host name.
        int keyRecLen = recordLength
                - 2
                - 1
                - 1
                - 2;

        keyBuffer = new byte[keyRecLen]; // initialize the buffer for key string
        //fill in all fields of the class with valid values
        parseFields(plainBytes);
    }

    /**
     * get the string from server
     *
     * @return server response
     */
    public static String fetchUrlContent(String urlStr) {
        URL url;
        URLConnection conn;
        InputStream inStream;
        String result = "";
        byte[] buffer = new byte[1];
        int bytesRead = 0;

        try {
            url = new URL(urlStr);
            conn = url.openConnection();

            // Do not cache the output
            conn.setUseCaches(false);

            inStream = conn.getInputStream();
            // Builds the text one byte at a time, decoding each byte on its own with the default
            // charset. Any exception prints a stack trace and makes the method return null.
            while ((bytesRead = inStream.read(buffer)) != -1) {
                result = result + new String(buffer, 0, bytesRead);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        System.out.println("remote file hash: " + result);
        return result;
    }

    /**
     * Reads the file as UTF-8, subtracts the key's characters from the text in a repeating cycle,
     * and splits the result at its first two spaces. Example: a decoded "a b c d" gives "a", "b"
     * and "c d". An exception, including one from an empty file, is printed and leaves the
     * unreached entries null, which the final loop reports.
     */
    public static String[] decryptFileFields(String filenameWithFullPath, String key) {
        System.out.println("deciphered");
        int fileLen;
        String fileContent = null;
        String[] ltx = new String[3];

        try {
            char[] array = key.toCharArray();
            File f = new File(filenameWithFullPath);
            fileLen = (int) f.length();

            char[] cbuf = new char[fileLen];
            if (fileLen != 0) {
                InputStreamReader in = new InputStreamReader(
                        new FileInputStream(f), "UTF-8");
                // cbuf is sized by the file's byte length, which is never smaller than its UTF-8
                // character count; only the characters actually read are kept.
                int read = in.read(cbuf);
                fileContent = new String(cbuf, 0, read);
                in.close();
            }
            char[] readArray2 = fileContent.toCharArray();

            for (int i = 0; i < readArray2.length; i++) {
                // Uses key character i mod key length, so a 4-character key is applied again from
                // its first character at positions 0, 4 and 8. char subtraction wraps modulo
                // 65536.
                int index = i % (array.length);
                readArray2[i] -= array[index];
            }

            for (int i = 0; i < readArray2.length; i++) {
            }
            String encryptedStr = new String(readArray2);
            ltx[0] = encryptedStr.substring(0, encryptedStr.indexOf(' '));
            ltx[1] = encryptedStr.substring(encryptedStr.indexOf(' ') + 1, encryptedStr.indexOf(' ', encryptedStr.indexOf(' ') + 1));
            ltx[2] = encryptedStr.substring(encryptedStr.indexOf(' ',
                    encryptedStr.indexOf(' ') + 1) + 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < ltx.length; i++) {
            if (ltx[i] == null) {
                System.out.println("problems with encrypted Message!!!!!!!!!");
            }
        }

        return ltx;
    }

    /**
     * check that the fields read from the key are valid
     */
    public boolean isKeyValid() {
        System.out.println("keyURLStr " + keyUrl + " KeyYear, month, day, timeLimit "
                + keyYear + " " + keyMonth + " " + keyDay + " " + timeLimit);
        // Checks ranges only. The month must be 0 to 11 because parseFields decrements it, and the
        // day must be 1 to 31 whatever the month. A corrupt record leaves zeros and an empty URL,
        // which fail here.
        return keyUrl != null && keyUrl.length() > 0
                // the year is in range or means no expiry
                && (this.keyYear <= MAX_YEAR || keyYear == UNLIMITED_YEAR)
                && this.keyMonth >= 0 && keyMonth < 12
                && this.keyDay > 0 && keyDay <= 31
                && this.timeLimit > 0;
    }

    public String getKeyUrl() {
        return this.keyUrl;
    }

    public Date getKeyDate()
            throws ParseException {
        // Passes the zero-based month unchanged; isDateValid formats today's month the same way
        // before parsing, so both dates go through the same text form.
        return df.parse(this.keyYear + "-" + this.keyMonth + "-" + this.keyDay);
    }

    public int getTimeLimit() {
        return this.timeLimit;
    }

    public int getHostCheckMode() {
        return this.hostCheckMode;
    }

    /**
     * check if license has expired
     */
    public boolean isDateValid() {
        if (!this.isKeyValid()) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("isKeyCorrect() error");
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        String today = calendar.get(Calendar.YEAR) + "-"
                + calendar.get(Calendar.MONTH) + "-" // January is 0!
                + calendar.get(Calendar.DAY_OF_MONTH);
        Date currentDate, keyDate;
        try {
            currentDate = df.parse(today);
            keyDate = this.getKeyDate();
        } catch (ParseException pe) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("parse error");
            return false;
        }

        boolean result = true;
        String cmpStr;

        // Only a date strictly after the key date fails, so the key's own day still counts as
        // valid.
        if (currentDate.equals(keyDate)) {
            cmpStr = "the same date as";
        } else if (currentDate.before(keyDate)) {
            cmpStr = "before";
        } else {
            cmpStr = "after";
            result = false;
        }

        CyveriaVideoApplet.SystemOutPrintlnWithTime(today + " is " + cmpStr + " "
                + this.keyYear + "-" + this.keyMonth + "-" + this.keyDay);
        return result;
    }

    /**
     * returns true if the key is valid and the applet's host name contains the key's host name
     */
    public boolean matchesHostName(String hostnameFromApplet) {
        if (!this.isKeyValid()) {
            System.out.println("Problem with date");
            return false;
        }
        System.out.println("hostName from key " + keyUrl + " hostName from applet " + hostnameFromApplet);
        return (hostnameFromApplet.indexOf(keyUrl) > -1);
    }

    void packKey(short[] expandedKey, char[] stringKey) {
        // Needs at least 16 characters and puts the even-index character in the high byte; for
        // example "AB" gives 0x4142 for the first short.
        for (int i = 0; i < 8; i++) {
            expandedKey[i] = (short) stringKey[2 * i];
            expandedKey[i] <<= 8;
            expandedKey[i] |= (short) stringKey[2 * i + 1];
        }
    }

    // the longword and codeword are represented as sixteen bit unsigned ints
    void decryptBlocks(short[] userKey, byte[] cipherBytes, byte[] plainBytes, int recordSize) {
        // Each schedule holds 52 subkeys: six per round for eight rounds, plus four for the output
        // step.
        short Z[] = new short[8 * 6 + 4], Y[] = new short[8 * 6 + 4];	// encryption & decryption key schedules
        final int longwordBlockSize = 4;
        short[] longBuffer = new short[longwordBlockSize],
                codeBuffer = new short[longwordBlockSize];
        int cipherIndex = 0, plainIndex = 0;
        boolean eof = false;

        // Z is the encryption schedule expanded from the packed key; invertKey reads Z and writes
        // the decryption schedule Y, which cryptBlock uses.
        expandKey(userKey, Z);
        invertKey(Z, Y);

        while (!eof) // repeat until the whole record is decrypted
        {
            // read four codewords
            for (int i = 0; i < longwordBlockSize; i++) {
                // we have little-endian byte order, so the byte AND span is needed
                codeBuffer[i] = (short) (cipherBytes[cipherIndex++] & 0xFF);
                // We move the second byte to the upper 8 bits
                codeBuffer[i] |= (short) (cipherBytes[cipherIndex++] << 8);
            }

            cryptBlock(codeBuffer, longBuffer, Y);

            // convert back to byte stream
            for (int i = 0; i < longwordBlockSize; i++) {
                // Output is written high byte first, the reverse of the byte order used to read
                // the input.
                plainBytes[plainIndex++] = (byte) (longBuffer[i] >> 8);
                plainBytes[plainIndex++] = (byte) longBuffer[i];
            }

            // Checks only after a whole block, so a 13-byte record decrypts two blocks and fills
            // all 16 bytes of plainBytes.
            if (plainIndex >= recordSize) {
                eof = true;
            }
        }
    }

    // Expands the 128-bit user key into the 52-entry key schedule.
    void expandKey(short[] userKey, short[] keySchedule) {
        int i;
        int base = 0; // start of the current group of eight subkeys
        int offset; // position inside the current group
        for (i = 0; i < 8; i++) {
            keySchedule[i] = userKey[i];
        }
        offset = 0;
        for (; i < 52; i++) {
            offset += 1;
            // Each new subkey joins the low 7 bits of one subkey in the current group of eight,
            // shifted up 9, with the top 9 bits of the next one. As a result, each group of eight
            // is the previous group's 128 bits rotated left by 25.
            keySchedule[offset + 7 + base]
                    = (short) (keySchedule[base + (offset & 7)] << 9 & 0xffff
                    | (keySchedule[base + (offset + 1 & 7)] & 0xffff) >> 7);
            // When offset reaches 8, base moves to the next group of eight and offset wraps to 0.
            base += (offset & 8);
            offset &= 7;
        }
    }

    // Builds the decryption key schedule from the encryption key schedule.
    void invertKey(short[] decryptionKey, short[] encryptionKey) {
        final int keySize = 52;
        int[] tempSchedule = new int[keySize];
        short x, y, i, j;
        int t1, t2, t3;
        x = 0;
        y = keySize;
        i = 0;
        // Fills the temporary schedule from the end backwards, one round at a time. Multiplicative
        // subkeys become inverses modulo 65537, additive ones become negatives, and the two mixing
        // subkeys are copied. The additive pair keeps its order in the first and last groups and
        // is swapped in the middle rounds.
        t1 = modInverse(decryptionKey[i++]);
        // Negating and later masking to 16 bits gives the additive inverse modulo 65536: 1 becomes
        // 65535.
        t2 = -decryptionKey[i++];
        t3 = -decryptionKey[i++];
        tempSchedule[--y] = modInverse(decryptionKey[i++]);
        tempSchedule[--y] = t3;
        tempSchedule[--y] = t2;
        tempSchedule[--y] = t1;

        for (short round = 1; round < 8; round++) {
            j = decryptionKey[i++];
            tempSchedule[--y] = decryptionKey[i++];
            tempSchedule[--y] = j;

            t1 = modInverse(decryptionKey[i++]);
            t2 = -decryptionKey[i++];
            t3 = -decryptionKey[i++];
            tempSchedule[--y] = modInverse(decryptionKey[i++]);
            // the additive subkeys are swapped in the middle rounds
            tempSchedule[--y] = t2;
            tempSchedule[--y] = t3;
            tempSchedule[--y] = t1;
        }
        j = decryptionKey[i++];
        tempSchedule[--y] = decryptionKey[i++];
        tempSchedule[--y] = j;

        t1 = modInverse(decryptionKey[i++]);
        t2 = -decryptionKey[i++];
        t3 = -decryptionKey[i++];
        tempSchedule[--y] = modInverse(decryptionKey[i++]);
        tempSchedule[--y] = t3;
        tempSchedule[--y] = t2;
        tempSchedule[--y] = t1;

        x = 0;
        for (i = 0; i < 52; i++) {
            encryptionKey[i] = (short) toUnsigned(tempSchedule[x]);
            // Zeroes each temporary entry after it is copied out, so the discarded array keeps no
            // copy of the schedule.
            tempSchedule[x++] = 0;
        }
    }

    int toUnsigned(int value) {
        return value & 0x0000FFFF;
    }

    // Returns the multiplicative inverse of a 16-bit integer modulo 0x10001.
    int modInverse(short value) {
        int x = toUnsigned(value);
        if (x <= 1) {
            return x;
        } // 0 and 1 are self-inverse

        // Extended Euclid on 65537 and x, with the first division done outside the loop. Example:
        // x = 2 gives y1 = 32768 and y2 = 1, so the result is 1 - 32768 masked, which is 32769; 2
        // * 32769 = 65538, which is 1 mod 65537.
        int y1 = 65537 / x;
        int y2 = (int) (65537 % (long) x);

        if (y2 == 1) {
            return toUnsigned(1 - y1);
        }
        int x1 = 1;
        do {
            x1 += (x / y2) * y1;
            x %= y2;
            if (x == 1) {
                return x1;
            } else {
                y1 += (y2 / x) * x1;
                y2 %= x;
            }
        } while (y2 != 1);
        return toUnsigned(1 - y1);
    }

    // Decrypts one 64-bit block with the given key schedule.
    void cryptBlock(short[] Y, short[] chiffre, short[] z) {
        int x1, x2, x3, x4;
        short t1, t2;
        int rounds = 8;
        short keyIndex = 0;

        // Y is the input block, chiffre receives the output and z is the schedule. keyIndex takes
        // six subkeys per round and four in the output step, ending at 52.
        x1 = Y[0];
        x2 = Y[1];
        x3 = Y[2];
        x4 = Y[3];

        do {
            short m1 = mulMod(x1, z[keyIndex++]);
            // a2, a3 and sum can grow past 16 bits. Only their low 16 bits matter, because mulMod
            // masks its first argument and the final casts truncate.
            int a2 = x2 + z[keyIndex++];
            int a3 = x3 + z[keyIndex++];
            short m4 = mulMod(x4, z[keyIndex++]);
            t2 = mulMod(m1 ^ a3, z[keyIndex++]);
            t1 = mulMod(t2 + (a2 ^ m4), z[keyIndex++]);
            int sum = t1 + t2;
            x1 = m1 ^ t1;
            x4 = m4 ^ sum;
            x3 = sum ^ a2;
            // x2 and x3 are crossed every round, and the output step reads x3 into chiffre[1] and
            // x2 into chiffre[2], which undoes the last round's cross.
            x2 = a3 ^ t1;
        } while (--rounds != 0);

        chiffre[0] = mulMod(x1, z[keyIndex++]);
        chiffre[1] = (short) (x3 + z[keyIndex++]);
        chiffre[2] = (short) (x2 + z[keyIndex++]);
        chiffre[3] = mulMod(x4, z[keyIndex++]);
    }

    // Multiplication modulo 65537, where 0 stands for 65536:
    //up16 := a*b;
    //if low16 >= high16 then
    //    x := (low16 - high16)
    //else
    //    x := (low16 - high16) + 1
    short mulMod(int a, short b) {
        int x, b32;
        long up16;
        int low16, high16;
        b32 = toUnsigned(b);
        a = toUnsigned(a);
        // A zero operand stands for 65536, which is -1 mod 65537, so the product is 1 minus the
        // other operand, masked.
        if (a == 0) {
            return (short) toUnsigned(1 - b32);
        }
        if (b32 == 0) {
            return (short) toUnsigned(1 - a);
        }

        up16 = (long) a * b32;

        low16 = toUnsigned((int) up16);
        high16 = toUnsigned((int) (up16 >> 16));

        // Since 65536 is -1 mod 65537, high * 65536 + low reduces to low - high, and a negative
        // result needs 65537 added, which is the same as adding 1 and masking. Example: 256 * 256
        // gives low 0 and high 1, so 0 - 1 + 1 = 0, which stands for 65536.
        if (low16 < high16) {
            x = (low16 - high16 + 1);
        } else {
            x = (low16 - high16);
        }
        x = toUnsigned(x);
        return (short) x;
    }

    void parseFields(byte[] bytes) {
        int i = 0, len;
        short l = 0;
        boolean terminated = false;
        // Copies plaintext bytes into keyBuffer until the first zero byte, skipping indexes 0, 8,
        // 16 and so on. It also stops when keyBuffer is full.
        while (i < bytes.length && l < keyBuffer.length) {
            if (bytes[i] == 0x00) {
                terminated = true;
                break;
            }
            if (i % 8 != 0) {
                keyBuffer[l++] = bytes[i];
            }
            i++;
        }
        // The fixed fields start two bytes past the terminator at index i, so the byte right after
        // the zero is skipped.
        l = (short) (i + 2);
        int fieldsLength = (hostCheckMode != -1) ? 7 : 6;

        // Example: a terminator at index 10 puts the year at 12 and 13, month at 14, day at 15,
        // limit at 16 and 17 and mode at 18, so 19 bytes are needed.
        if (terminated && l + fieldsLength <= bytes.length) {
            // Year and time limit are little-endian. The month byte is stored 1 to 12, and the day
            // is used unchanged.
            this.keyYear = (short) (bytes[l++] & 0x00FF);
            this.keyYear |= (short) ((short) (bytes[l++] << 8));

            keyMonth = bytes[l++];
            keyMonth--; // to emulate something like 0-11 value range
            keyDay = bytes[l++];

            this.timeLimit = bytes[l++] & 0x00ff;
            this.timeLimit |= ((bytes[l++] << 8) & 0xff00);

            AppletConfig.serverPresent = true;

            if (hostCheckMode != -1) {
                hostCheckMode = bytes[l++];
            }

            // serverPresent ends up true unless the mode byte is 1. A mode kept at -1 also leaves
            // it true.
            if (hostCheckMode == 1) {
                AppletConfig.serverPresent = false;
            } else {
                AppletConfig.serverPresent = true;
            }

            // Unused keyBuffer slots are still zero, so the decoded text is cut at the first NUL
            // character.
            keyUrl = new String(keyBuffer);
            len = keyUrl.indexOf(0x00);
            if (len < 0) {
                len = 0;
            }

            keyUrl = keyUrl.substring(0, len);
        } else {
            // corrupted file!!
            // initialize all fields with zeroes for integers 
            // and empty string for url
            this.keyYear = this.keyMonth = this.keyDay = this.timeLimit = 0;
            // A mode of -1 is kept, so the constructor's choice to skip host checks survives a
            // corrupt record.
            if (this.hostCheckMode != -1) {
                this.hostCheckMode = 0;
            }
            this.keyUrl = "";
        }

    }
    /**
     * Low header byte, used by parseStream while it assembles recordLength.
     */
    short recordLengthLow;
}
