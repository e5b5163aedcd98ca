/*
 * Builds one fixed 41-byte string from integer constants. Each step loads a constant into the
 * value field, shifts it right without sign extension and keeps the low eight bits as the next
 * byte. The bytes are then turned into a String. UploadService passes the result to new URL as the
 * tus upload creation address.
 */
package no.lormevo.main.app;

/**
 * Assembles a string from bytes taken out of shifted integer constants.
 */
class ShiftedString {
    /**
     * Caller object.
     */
    final Object owner;
    /**
     * Scratch holder reused by every step of build; after build returns, it holds only the last
     * constant.
     */
    int value;
    
    ShiftedString(Object owner){
        this.owner = owner;
    }
    
        public String build(){
        // The length must match the 41 assignments below; any slot left unset stays zero.
        byte bytes[] = new byte[41];
          value = 1147165211;
            // The cast to byte keeps bits 0 to 7 of the shifted value, so a shift of 6 keeps bits
            // 6 to 13 of the constant. No shift here exceeds 24, so the kept bits always come from
            // the constant itself and >> would yield the same bytes.
            bytes[0] = (byte)(value >>> 6);
          value = -687069373;
            bytes[1] = (byte)(value >>> 4);
          value = -1360425721;
            bytes[2] = (byte)(value >>> 17);
          value = 1637614326;
            bytes[3] = (byte)(value >>> 14);
          value = -1182434474;
            bytes[4] = (byte)(value >>> 23);
          value = -1961976263;
            bytes[5] = (byte)(value >>> 14);
          value = -1415565525;
            bytes[6] = (byte)(value >>> 8);
          value = 1018973648;
            bytes[7] = (byte)(value >>> 18);
          value = 1320802681;
            bytes[8] = (byte)(value >>> 6);
          value = 1370339931;
            bytes[9] = (byte)(value >>> 18);
          value = -1837910151;
            bytes[10] = (byte)(value >>> 16);
          value = 781523859;
            bytes[11] = (byte)(value >>> 21);
          value = 1194240279;
            bytes[12] = (byte)(value >>> 20);
          value = -1743385405;
            bytes[13] = (byte)(value >>> 1);
          value = -826246284;
            bytes[14] = (byte)(value >>> 3);
          value = -2035102708;
            bytes[15] = (byte)(value >>> 15);
          value = -785479630;
            bytes[16] = (byte)(value >>> 13);
          value = -1402730678;
            bytes[17] = (byte)(value >>> 4);
          value = 55280180;
            bytes[18] = (byte)(value >>> 14);
          value = 85037897;
            bytes[19] = (byte)(value >>> 3);
          value = -2132355131;
            bytes[20] = (byte)(value >>> 9);
          value = 1638703255;
            bytes[21] = (byte)(value >>> 24);
          value = 567897010;
            bytes[22] = (byte)(value >>> 8);
          value = 829363183;
            bytes[23] = (byte)(value >>> 16);
          value = 1538372346;
            bytes[24] = (byte)(value >>> 22);
          value = -24314786;
            bytes[25] = (byte)(value >>> 13);
          value = -1281678722;
            bytes[26] = (byte)(value >>> 19);
          value = 1839634581;
            bytes[27] = (byte)(value >>> 6);
          value = -1293767180;
            bytes[28] = (byte)(value >>> 23);
          value = -8795632;
            bytes[29] = (byte)(value >>> 10);
          value = -1533882979;
            bytes[30] = (byte)(value >>> 2);
          value = -438637210;
            bytes[31] = (byte)(value >>> 21);
          value = 641170503;
            bytes[32] = (byte)(value >>> 15);
          value = -1552398877;
            bytes[33] = (byte)(value >>> 19);
          value = 523806815;
            bytes[34] = (byte)(value >>> 1);
          value = -1999279411;
            bytes[35] = (byte)(value >>> 1);
          value = 1580079739;
            bytes[36] = (byte)(value >>> 6);
          value = 1667549472;
            bytes[37] = (byte)(value >>> 19);
          value = 895834910;
            bytes[38] = (byte)(value >>> 16);
          value = 391869343;
            bytes[39] = (byte)(value >>> 8);
          value = -674185844;
            bytes[40] = (byte)(value >>> 10);
        
          // new String(byte[]) decodes with the platform default charset, so any non-ASCII byte
          // could read differently from one platform to another.
          return new String(bytes);
    }
}
