package apdu;

import java.util.ArrayList;

public class HexUtil {

    // Space-separated lower-case hex of the buffer, or null when it is null or empty.
    public static String toHex(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return null;
        } else {
            StringBuffer strRet = new StringBuffer();
            for (int i = 0; i < buffer.length; i++) {
                strRet.append(toHexByte(buffer[i]));
            }
            return strRet.toString().trim(); 
        }
    }
    
    public static char parseHexChar(String hex) {
        return (char)Integer.parseInt(hex, 16);
    }

    public static ArrayList<String> toHexList(byte[] buffer) {
        String strBuffer = toHex(buffer);
        if (strBuffer == null)
            return null;
        ArrayList<String> arrRet = new ArrayList<String>();
        String[] arrStr = strBuffer.split(" ");
        for (int i = 0; i < arrStr.length; i++) {
            arrRet.add(arrStr[i]);
        }

        return arrRet;
    }
    
    // Upper-case hex of the bytes in reverse order, without spaces; reads the buffer in pairs.
    public static String toHexSwapped(byte[] buffer) {
        String strMid = "";
        if (buffer != null && buffer.length > 0) {
            for(int i=buffer.length-1; i>=0; i-=2) {
                strMid += toHexByte(buffer[i]) + (i > 0 ? toHexByte(buffer[i-1]) : "");
            }
        }
        
        String strRet = "";
        for (int i=0; i<strMid.length(); i++) {
            if(strMid.charAt(i) != ' ') {
                strRet += strMid.charAt(i);
            }  
        }
        return strRet.toUpperCase();
    }
                
    // Two-digit lower-case hex of the byte followed by a space.
    public static String toHexByte(byte  num){
        String   hexNum = "0" +Integer.toHexString((0xFF   &   num));
        return   hexNum.substring(hexNum.length()-2) + " ";
    }   
}
