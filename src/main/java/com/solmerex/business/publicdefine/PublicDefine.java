/*
 * Static helpers and constants for the app: server endpoints, storage folder names, key strings,
 * numeric sentinels and enums that map measurement or request kinds to integer codes. The helpers
 * convert between hex text, bytes and integers, and decode little-endian device fields. They also
 * reshape date text between the compact yyyyMMddHHmmss form and the dashed form, format map values
 * for display, delete folders recursively, check Wi-Fi and store per-account boolean preferences.
 * The sentinel ERRORDATA (-99999) links them: the byte decoders produce it for all-0xFF fields and
 * the display helpers turn it into "-" or "". KPHOTOSUBFOLDER and the preference helpers read the
 * LoginAccountInfo singleton, so that must be usable by the time they run.
 */
package com.solmerex.business.publicdefine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.solmerex.app.XLApplication;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PublicDefine {

    /*
         工具类
     */
    public final static long NONEWORD = 0x0000ffffL;     //2个字节
    public final static long NONELWORD = 0xffffffffL;   //4个字节
    /**
     * As a signed long this literal is -1, with all 64 bits set.
     */
    public final static long NONELLWORD = 0xffffffffffffffffL;   //8个字节
    /**
     * Only the low 40 bits are set, which is five bytes of 0xFF.
     */
    public final static long SRCLL = 0x000000ffffffffffL;
    public final static long APP_NONEWORD = 61166l;
    public final static long APP_NONELWORD = 4008636142l;
    /**
     * Shared "no valid data" sentinel. byteArrayToLong returns it for all-0xFF fields.
     * MapStringValueForKey, stringForSomePointWithMultiple and isValidWithData all test parsed
     * values against it.
     */
    public final static long ERRORDATA = -99999;
    public final static long APP_NONELLWORD = -1229782938247303442l;

    public final static int ERRORFLOATPARSE = -99999;

    /**
     * The codes returned by value() are 1 to 3, one for each kind of curve data request.
     */
    public static enum CurveMethodName {
        KGETPVCDATA(1),  //得到电压和电流信号
        KGETOTHERDATA(2), //得到电压，电流，有功，功率因素的实时数据
        KGETDISPHASEDATA(3); //得到谐波分量数据

        private int mCode;

        private CurveMethodName(int Code) {

            mCode = Code;
        }

        public int value() {
            return mCode;
        }
    }

    public final static String XLREQUESTCURRENTDEVICEIDOVER = "XLREQUESTCURRENTDEVICEIDOVER"; //当前设备更新

    public final static String KMIANSVIP = "http://203.0.113.10:2088/";
    public final static String KMIANSVTESTIP = "http://192.168.50.233:9080/Powercontrol/";
    public final static String KWEBSERVICEIP = "https://www.powerplatform.example/DataTransmissionPort";
    /**
     * Built by appending the transmission-port path to the test base string, so it changes
     * whenever KMIANSVTESTIP changes.
     */
    public final static String KWEBSERVICETESTIP = KMIANSVTESTIP + "DataTransmissionPort";

    /**
     * deleteAppFolder uses this too. It loops from 1 up to KVERSION - 1, so with the value 1 only
     * the base folder is removed.
     */
    public final static int KVERSION = 1; //数据库版本
    public final static String KDBPATH = "db"; //目录名字
    public final static String KDBNAME = "xlapp.db"; //数据存储

    public final static String byqIp = "10.10.2.1";
    public final static int byqPort = 2222;

    public final static String KFTPUPLOADPATH = "upgrade";
    public final static String KROOTPATH = "xlapp1";
    public final static String KROOTPATH1 = "xlapp";
    public final static String KSVGPATH = "svg";
    public final static String KPERMISSIONPATH = "permission";
    public final static String KPERMISSIONFILE = KPERMISSIONPATH + "/permission.xml";
    /**
     * Evaluated once, when the class is initialised, from the current device at that moment. A
     * later device change does not update it. An empty or null device gives the fixed fallback
     * folder name.
     */
    public final static String KPHOTOSUBFOLDER = !isStringLengthMoreThanZero(LoginAccountInfo.getInstance().currentDevice) ? "UnknowDeviceNo" : LoginAccountInfo.getInstance().currentDevice;

    public final static String KSYNCCURRENTDATA = "KSYNCCURRENTDATA"; //当前数据刷新的广播
    public final static String KSYNCHISTORYDATA = "KSYNCHISTORYDATA"; //历史数据刷新的广播

    public final static String KEYPASSWORD = "YOUR_16_BYTE_KEY";//秘钥
    public final static String LOGIN_ACCOUNT = "login_account";// 账号的文件的键值
    public final static String LOGIN_PASSWORD = "login_password";// 密码的文件的键值
    public final static String REMEMBER_PASSWORD = "remember_password"; //记住密码
    public final static String AUTOMATIC_LOGIN = "automatic_login"; //自动登录

    public final static String KNOAUTHORIZATIONQUERY = "您没有查询权限哦";
    public final static String KNOAUTHORIZATIONSET = "您没有设置权限哦";

    /**
     * Filled by parseLantitudeOrLongitude. The fields hold the whole degrees, the whole minutes
     * and the remaining fractional seconds of an unsigned angle.
     */
    public static class DegreeForLantitude {
        public int degree;
        public int min;
        public float second;
    }

    /**
     * The codes run 1 to 29 without gaps for the voltage, current, power, angle, temperature and
     * energy readings. The per-phase powers and the last two entries start a separate range at
     * 0x100 (256) to 0x107 (263).
     */
    public static enum XLBigDataType {
        bdAVolt(1),  //A相电压
        bdBVolt(2), //B相电压
        bdCVolt(3),  //C相电压
        bdACurrent(4),  //A相电流
        bdBCurrent(5), //B相电流
        bdCCurrent(6),  //C相电流
        bdTotalActivePower(7), //总有功功率
        bdTotalReactivePower(8), //总无功功率
        bdTotalApparentPower(9), //总视在功率
        bdAPowerFactor(10), //A相功率因数
        bdBPowerFactor(11),  //B相功率因素
        bdCPowerFactor(12), //C相功率因素
        bdAVoltPhaseAngle(13), //A相电压相位角
        bdBVoltPhaseAngle(14),  //B相电压相位角
        bdCVoltPhaseAngle(15),  //C相电压相位角
        bdACurrentPhaseAngle(16),  //A相电流相位角
        bdBCurrentPhaseAngle(17),  //B相电流相位角
        bdCCurrentPhaseAngle(18),  //C相电流相位角
        bdAWindingTemperature(19),  //A绕组温度
        bdBWindingTemperature(20),  //B绕组温度
        bdCWindingTemperature(21),  //C绕组温度
        bdPosAEValue(22),              //正向有功总电能示值
        bdNegAEValue(23),              //反向有功总电能示值
        bdPosREValue(24),              //正向无功总电能示值
        bdNegREValue(25),              //反向无功总电能示值
        bdFirstQuarREValue(26),        //第1象限无功总电能示值
        bdSecQuarREValue(27),          //第2象限无功总电能示值
        bdThirdQuarREValue(28),        //第3象限无功总电能示值
        bdForthQuarREValue(29),        //第4象限无功总电能示值
        bdAActivePower(0x100),  //A相有功功率
        bdBActivePower(0x101),  //B相有功功率
        bdCActivePower(0x102),  //C相有功功率
        bdAReactivePower(0x103),  //A相无功功率
        bdBReactivePower(0x104),  //B相无功功率
        bdCReactivePower(0x105),  //C相无功功率
        bdConsume(0x106),
        bdZPowerFactor(0x107); //功率因素

        private int mCode;

        private XLBigDataType(int Code) {
            mCode = Code;
        }

        public int value() {
            return mCode;
        }
    }

    /**
     * The value() codes say where a file currently exists: 0 on the server, 1 locally, 2 in both
     * places.
     */
    public static enum FileInServer {
        KFile_InServer(0),  //在服务器上
        KFile_InLocal(1),  //在手机上
        KFile_InBoth(2); //在服务器和手机上都有

        private int mCode;

        private FileInServer(int Code) {
            mCode = Code;
        }

        public int value() {
            return mCode;
        }
    }

    //键
    public final static String KMEDIAPATH = "Media";
    public final static String KARCHIVEDOWN = "archive_down";
    public final static String KARCHIVEUP = "archive_up";
    public final static String KDATADOWN = "data_down";
    public final static String KDATAUP = "data_up";
    public final static String KNO = "no";
    public final static String KYES = "yes";
    public final static String KTARGETNAME = "target_name";
    public final static String KAUTHORIZE = "authorize";
    public final static String KDEVICES = "devices";
    public final static String KDEVICE = "device";
    public final static String KDEVICENO = "device_no";
    public final static String KDEVICENAME = "device_name";
    public final static String KMEDIAINFO = "MediaInfo";
    public final static String KLINES = "lines";
    public final static String KLINE = "line";
    public final static String KUSERS = "users";
    public final static String KUSER = "user";
    public final static String KACCOUNTINFO = "AccountInfo";
    public final static String KUSERNAME = "user_name";
    public final static String KUSERNO = "user_no";
    public final static String KPASSWORD = "password";
    public final static String KSET = "set";
    public final static String KCONTROL = "control";
    public final static String KQUERY = "query";


    /**
     * MediaSrc 多媒体来源
     */
    public static final class MediaSrc {
        public static final int KMEDIASRC_LOCAL = 1;
        public static final int KMEDIASRC_DEVICE = 2;
    }

    public static final class MediaType {
        public static final int KMEDIA_PHOTO = 1;
        public static final int KMEDIA_VIDEO = 2;
    }

    /**
     * Reads two hex digits at a time into one int each, for example "0aff" gives {10, 255}. An odd
     * trailing character is ignored. Non-hex text throws NumberFormatException.
     */
    public static final int[] hexToBytes(String hex) {
        int[] arrRet = new int[hex.length() / 2];
        for (int i = 0; i < arrRet.length; i++) {
            arrRet[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return arrRet;
    }

    /**
     * Keeps only the low 16 bits, low byte first (little-endian). For example 0x1234 gives {0x34,
     * 0x12}.
     */
    public static byte[] intToBytes2(int n) {
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            b[i] = (byte) (n >> (i * 8));
        }
        return b;
    }

    /**
     * Each byte is masked to 0..255 and padded to two lowercase digits, so {0x0A, (byte) 0xFF}
     * gives "0aff". An empty array gives "".
     */
    public static String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toLowerCase();
        }
        return ret;
    }

    /**
     * Converting to hex text and parsing it back returns the masked value unchanged. The effect is
     * bytes[i] & 0xff, for example -1 becomes 255.
     */
    public static final int[] bytesToHex(int[] bytes) {
        int[] arrRet = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            arrRet[i] = Integer.parseInt(Integer.toHexString(bytes[i] & 0xff), 16);
        }
        return arrRet;
    }

    /**
     * Packs a decimal number into BCD: the tens digit goes in the high nibble, the ones digit in
     * the low nibble. For example 42 gives 4 << 4 plus 2, which is 0x42 (66). It is only
     * meaningful for 0..99.
     */
    public static final int hexToBcd(int hNum) {
        int bcdNum = hNum / 10;
        bcdNum = bcdNum << 4;
        bcdNum += hNum % 10;
        return bcdNum;
    }

    /**
     * Parses base-2 text of any length through BigInteger, so "1010" gives "10". Characters other
     * than 0 or 1 throw NumberFormatException.
     */
    public static final String binToDec(String binNum) {
        BigInteger bigi = new BigInteger(binNum, 2);
        return bigi.toString(10);
    }

    /**
     * Pairs consecutive characters into bytes through uniteBytes. An odd final character is
     * dropped. For example "1A" gives {0x1A}.
     */
    public static byte[] HexString2Bytes(String src) {
        byte[] ret = new byte[src.length() / 2];
        byte[] tmp = src.getBytes();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * Each character is decoded as one hex digit. The first is shifted into the high nibble and
     * XORed with the second. For "1A", 1 << 4 = 16 and 16 ^ 10 = 26, which is 0x1A. A non-hex
     * character throws NumberFormatException.
     */
    public static byte uniteBytes(byte src0, byte src1) {
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}));
        _b0 <<= 4;
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}));
        return (byte) (_b0 ^ _b1);
    }

    /**
     * Writes each char's numeric code with no separator, so "AB" gives "6566". The output cannot
     * be split back into characters without knowing the code widths.
     */
    public static String string2Ascii(String value) {
        StringBuffer sbu = new StringBuffer();
        char[] chars = value.toCharArray(); //将字符串转为字符数组
        for (int i = 0; i < chars.length; i++) {
            sbu.append((int) chars[i]);
        }
        return sbu.toString();
    }

    /**
     * Treats the whole trimmed text as one code point and returns a single character, for example
     * " 65 " gives "A". This does not reverse string2Ascii for more than one character.
     * Non-numeric text throws.
     */
    public static String ascii2String(String value) {
        StringBuffer sbu = new StringBuffer();
        Integer ii;
        String chars = value.trim();

        ii = Integer.parseInt(chars);
        sbu.append((char) ii.intValue());

        return sbu.toString();
    }

    /**
     * Splits even-length text into two-character groups, each followed by a space, so "A1B2" gives
     * "A1 B2 " with a trailing space. Odd-length text is returned unchanged.
     */
    public static String addBlankString(String src) {
        String result = "";

        if (src.length() % 2 == 0) {
            for (int i = 0; i < src.length(); i++, i++) {
                result += src.substring(i, i + 2);
                result += " ";
            }

            return result;
        } else {
            return src;
        }
    }

    /**
     * Returns true only when the wlan0 IPv4 address is longer than 8 characters and its first 8
     * characters match the subnet that byqIp sits on. When getPhoneIp finds nothing it returns "",
     * which gives false here.
     */
    public static boolean localBYQWifiReachable() {

        String ip = getPhoneIp();

        if (ip.length() > 8) {
            String ipBottom = ip.substring(0, 8);
            if (ipBottom.compareTo("10.10.2.") == 0) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Only the interface whose display name is wlan0 is examined. The first non-loopback IPv4
     * address on it is returned. Any exception during enumeration is printed and "" is returned.
     */
    public static String getPhoneIp() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String strInterface = intf.getDisplayName();

                String useWifi = "wlan0";
                if (strInterface.equals(useWifi)) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                } else {
                    continue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the low nibble of byte 13, so a non-empty frame must have at least 14 bytes. Shorter
     * arrays throw ArrayIndexOutOfBoundsException. A null or empty array gives -1.
     */
    public static int parseSeqFieldWithByte(byte[] by) {
        if (by != null && by.length != 0) {
            return by[13] & 0x0f;
        } else {
            return -1;
        }
    }

    /**
     * sourceFormat must be exactly 14 characters in yyyyMMddHHmmss form. A null value, another
     * length, one containing '-' or '.', or one that does not parse returns null.
     */
    public static String parseTimeWithSourcewithTargetFormat(String sourceFormat, String targetFormat) {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over into the next
        // unit instead of failing to parse.
        SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String result = null;
        if (sourceFormat == null || sourceFormat.length() != 14 || sourceFormat.contains("-") || sourceFormat.contains(".")) {
            return result;
        }

        Date sourceDate = null;
        try {
            sourceDate = sourceSdf.parse(sourceFormat);
        } catch (ParseException e) {
            e.printStackTrace();
            return result;
        }
        // targetFormat is any SimpleDateFormat pattern, applied in the default time zone, as the
        // parse above was.
        SimpleDateFormat targetSdf = new SimpleDateFormat(targetFormat);
        result = targetSdf.format(sourceDate);
        return result;
    }

    /**
     * The isXxxLengthMoreThanZero helpers all treat null and empty alike and return false for
     * both.
     */
    public static boolean isStringLengthMoreThanZero(String s) {
        if (s == null || s.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isArrListLengthMoreThanZero(ArrayList arr) {
        if (arr == null || arr.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isHashmapLengthMoreThanZero(HashMap dic) {
        if (dic == null || dic.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decodes up to 4 bytes little-endian starting at index, so {0x10, 0x27} gives 0x2710 (10000).
     * A fourth byte of 0x80 or more makes the int negative. Unlike byteArrayToLong there is no
     * all-0xFF sentinel: four 0xFF bytes give -1.
     */
    public static int byteArrayToInt(byte[] inBuf, int index, int nLen) {
        int nRes = 0;
        int n = 0;

        while (n < nLen) {
            if (n >= 4)
                break;

            if (inBuf[n + index] != -1)
                break;

            n++;
        }

        // Caps the byte count at 4 so the shift never exceeds 24 bits.
        if (nLen > 4)
            nLen = 4;


        for (n = 0; n < nLen; n++) {
            nRes += (inBuf[n + index] & 0xFF) << (8 * n);
        }
        return nRes;
    }

    /**
     * Decodes up to 8 bytes little-endian from index. The scan counts leading 0xFF bytes, and if
     * every one of the nLen bytes is 0xFF the field is treated as empty.
     */
    public static long byteArrayToLong(byte[] inBuf, int index, int nLen) {
        long nRes = 0L;

        int nOffs = 0;
        int n = 0;
        if (nLen > 8)
            nLen = 8;
        while (n < nLen) {
            if (inBuf[n + index] != -1)
                break;
            n++;
        }
        // nLen 0 also takes the ERRORDATA branch, because the scan stops at 0, which equals nLen.
        nOffs = n;
        // all bytes 0xFF means no valid data
        if (nOffs == nLen) {
            nRes = ERRORDATA;
        } else {
            for (n = 0; n < nLen; n++) {
                // The cast to long before shifting matters: shifting an int by 32 or more would
                // wrap instead of filling the upper bytes.
                nRes += ((long) (inBuf[n + index] & 0xFF)) << (8 * n);
            }
        }
        return nRes;
    }

    /**
     * Returns null when the map is null or empty, or when the key is absent. A non-String value
     * throws ClassCastException.
     */
    public static String getStringValueForDic(HashMap dic, String strKey) {
        String strVal = null;
        if (isHashmapLengthMoreThanZero(dic)) {
            strVal = (String) dic.get(strKey);
        }
        return strVal;
    }

    public static String getStringValueForContentValue(ContentValues content, String strKey) {
        String strVal = null;
        if (content != null) {
            strVal = (String) content.get(strKey);
        }

        return strVal;
    }

    /**
     * Builds one ContentValues per row, with every column read as a string except keyId. A null or
     * empty cursor gives an empty list. The cursor is left after the last row and is not closed
     * here, so the caller still owns it.
     */
    public static ArrayList<Object> readAllValue(Cursor cursor) {
        ArrayList<Object> arrayList = new ArrayList<Object>();

        if (cursor != null && cursor.moveToFirst()) {

            int columncount = cursor.getColumnCount();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();

                for (int i = 0; i < columncount; i++) {
                    String columnName = cursor.getColumnName(i);

                    if (!columnName.equals("keyId")) {
                        contentValues.put(columnName, cursor.getString(i));
                    }
                }

                arrayList.add(contentValues);
            }
        }

        return arrayList;
    }

    /**
     * These getters use the default time zone of Calendar.getInstance(). getMonthWithDate adds 1,
     * so months come out as 1..12, not Calendar's 0..11.
     */
    public static int getSecondWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.SECOND);
    }

    public static int getMinuteWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MINUTE);
    }

    public static int getHourWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static int getDayWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DATE);
    }

    public static int getMonthWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH) + 1;
    }

    public static int getYearWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Day of year, 1 to 366, for the current moment in the default time zone.
     */
    public static int dayOfYear() {
        Long timestamp = System.currentTimeMillis();
        Date date = new Date(timestamp);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Expects yyyy-MM-dd text. Like dayOfWeekWithDate it returns Calendar's numbering, 1 for
     * Sunday through 7 for Saturday.
     */
    public static int dayOfWeekWithDateString(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date newDateTime = null;
        try {
            newDateTime = formatter.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(newDateTime);

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int dayOfWeekWithDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Rebuilds the first day of dt's month as yyyyMM01 and asks Calendar for that month's largest
     * day. For example, any day in February of a leap year gives 29.
     */
    public static int daysOfMonthWithDate(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String strDate = sdf.format(dt);
        Date newDate = dt;
        try {
            strDate = strDate.substring(0, 6) + "01";
            newDate = sdf.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(newDate);

        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getNormalSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Despite the boolean-sounding name, it returns the external storage path when the state is
     * MEDIA_MOUNTED, and "" otherwise.
     */
    public static String isSDCardValid() {
        String sdCardPath = "";
        boolean value = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (value == true) {
            sdCardPath = Environment.getExternalStorageDirectory().getPath();
        }
        return sdCardPath;
    }

    public static String getPhoneDataCardPath() {
        return Environment.getDataDirectory().getPath();
    }

    /**
     * An empty subFolderPath falls back to KROOTPATH. With external storage mounted, the path is
     * returned under it without being created. Otherwise the parent of the app's files directory
     * is used, and the folder is created if it does not exist.
     */
    public static String getPhoneCardStoragePath(String subFolderPath) {
        String phoneCardPath = (isStringLengthMoreThanZero(subFolderPath) == true) ?
                subFolderPath : KROOTPATH;

        String phoneCard = PublicDefine.isSDCardValid();
        if (phoneCard.length() == 0) {
            phoneCard = XLApplication.getInstance().getApplicationContext().getFilesDir().getParent();
            phoneCard += File.separator + phoneCardPath;
            File file = new File(phoneCard);
            if (!file.exists()) {
                file.mkdirs();
                String cmd = "chmod " + phoneCard + " 777 && busybox chmod " + phoneCard + "777";
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            phoneCard += File.separator + phoneCardPath;
        }
        return phoneCard;
    }

    /**
     * Removes the KROOTPATH1 folder, and for each i from 1 to KVERSION - 1 the folder KROOTPATH1 +
     * i. The paths come from getPhoneCardStoragePath, so they follow the same storage choice.
     */
    public static void deleteAppFolder() {
        String deleteFolderPath = PublicDefine.getPhoneCardStoragePath(KROOTPATH1);
        PublicDefine.DeleteFolder(deleteFolderPath);
        for (int i = 1; i < KVERSION; i++) {
            deleteFolderPath = PublicDefine.getPhoneCardStoragePath(KROOTPATH1 + i);
            PublicDefine.DeleteFolder(deleteFolderPath);
        }
    }

    /**
     * Only deletes a regular file. A directory or a missing path returns false without any change.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Deletes depth first and stops at the first child that fails, so a partial failure can leave
     * some entries removed. The directory itself is deleted only after all its children are gone.
     */
    public static boolean deleteDirectory(String filePath) {
        boolean flag = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;

        File[] files = dirFile.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }

        if (!flag) return false;

        //删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on what exists at sPath: a missing path gives false, a file goes to deleteFile
     * and a directory to the recursive deleteDirectory.
     */
    public static boolean DeleteFolder(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists()) { // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) { // 为文件时调用删除文件方法
                return deleteFile(sPath);
            } else { // 为目录时调用删除目录方法
                return deleteDirectory(sPath);
            }
        }
    }

    /**
     * Wraps each element's toString() in double quotes and joins them with commas, so ["a","b"]
     * gives "a","b" with no brackets. An empty list gives "".
     */
    public static String stringArrayListToString(ArrayList stringArray) {
        int arrayCount = stringArray.size();
        String resultString = "";
        if (arrayCount > 0) {
            for (int i = 0; i < arrayCount; i++) {
                resultString += "\"" + stringArray.get(i).toString() + "\"";
                if (i != (arrayCount - 1)) {
                    resultString += ",";
                }
            }
        }

        return resultString;
    }

    /**
     * Requires two things: the Wi-Fi NetworkInfo reports available, and the active network is of
     * Wi-Fi type. Having a Wi-Fi adapter alone is not enough. A null context gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {

                Log.d("AutoTimerTaskManager", mWiFiNetworkInfo.isAvailable() + "_ "+PublicDefine.connectedTypeIsWifi(context));
                return mWiFiNetworkInfo.isAvailable() && PublicDefine.connectedTypeIsWifi(context);
            }
        }
        return false;
    }

    public static boolean connectedTypeIsWifi(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return false;
    }

    /**
     * Returns -99999 for a missing or empty value, and for text containing a space, ':' or '-'. A
     * date, a time and a negative number such as "-5" all come back as -99999. Other non-numeric
     * text throws NumberFormatException.
     */
    public static Double MapDoubleValueForKey(Map map, String key) {
        Double value = -99999d;
        if (map == null || map.get(key) == null || ((String) map.get(key)).length() == 0) {
            return value;
        }

        String strValue = (String) map.get(key);
        if (strValue.contains(" ") || strValue.contains(":") || strValue.contains("-")) {
            return value;
        }

        value = Double.parseDouble((String) map.get(key));
        return value;
    }

    /**
     * Returns "-" for a missing value or the -99999 sentinel. Text containing a space, ':' or a '-'
     * after its first character (a date or a time) is returned as-is; a leading '-' is a sign. When
     * nPoint > 0, "12.3456" with nPoint 2 gives "12.35".
     */
    public static String MapStringValueForKey(Map map, String key, int nPoint) {
        String stringValue = "-";
        if (map == null || map.get(key) == null || ((String) map.get(key)).length() == 0) {
            return stringValue;
        }

        stringValue = (String) map.get(key);
        if (stringValue.contains(" ") || stringValue.lastIndexOf("-") > 0 || stringValue.contains(":")) {
            return stringValue;
        }

        // Only plain numeric text gets here. "-99999" or "-99999.0" compares equal to ERRORDATA
        // and is shown as "-".
        double dValue = Double.parseDouble((String) map.get(key));
        if (dValue == ERRORDATA) {
            stringValue = "-";
        } else {
            if (nPoint > 0) {
                String strPoint = "%." + nPoint + "f";
                // String.format uses the default locale, so the decimal separator can be a comma
                // on some devices.
                stringValue = String.format(strPoint, dValue);
            } else {
                stringValue = (String) map.get(key);
            }
        }

        return stringValue;
    }

    /**
     * The sign is dropped through Math.abs, so the caller must track the hemisphere. For 30.5125:
     * degree 30, the fraction 0.5125 × 60 = 30.75 gives min 30, and 0.75 × 60 gives a second of
     * about 45.0. Floating-point error can make the seconds slightly off.
     */
    public static DegreeForLantitude parseLantitudeOrLongitude(double lat) {
        double dLat = Math.abs(lat);

        DegreeForLantitude degreestruct = new DegreeForLantitude();
        degreestruct.degree = (int) dLat;
        degreestruct.min = (int) ((dLat - (int) dLat) * 60);
        degreestruct.second = (float) (((dLat - (int) dLat) * 60 - degreestruct.min) * 60);

        Log.d("PublicDefine", String.format("degree = %d, min = %d, second = %f", degreestruct.degree, degreestruct.min, degreestruct.second));

        return degreestruct;
    }

    /**
     * The list follows the set's iteration order, so a HashSet gives no defined order.
     */
    public static ArrayList<String> setToArrayList(Set<String> set) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (String str : set) {
            arrayList.add(str);
        }
        return arrayList;
    }

    /**
     * Returns true only if every character is an ASCII letter or digit, so "ab12" passes and
     * "ab_1" fails. Empty text returns true. It checks characters one by one and does not use
     * regular expressions.
     */
    public static boolean testInputString(String regex) {
        String strRegular = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        for (int i = 0; i < regex.length(); i++) {
            String subStr = regex.substring(i, i + 1);
            if (strRegular.contains(subStr) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null becomes the text form of ERRORDATA. isValidWithData and stringForSomePointWithMultiple
     * then treat it as having no data.
     */
    public static String stringWithoutNull(String doubleStr){
        if(doubleStr == null){
            return "-99999.000000";
        }else{
            return doubleStr;
        }
    }

    public static String nullStringReturn(String src) {
        if(src == null){
            return "";
        }else{
            return src;
        }
    }

    public static String nullStringReturnZero(String src) { // 零
        if(isStringLengthMoreThanZero(src) == false){
            return "0";
        }else{
            return src;
        }
    }

    public static String nullStringReturnBars(String src) { //一个横杠
        if(isStringLengthMoreThanZero(src) == false){
            return "-";
        }else{
            return src;
        }
    }

    /**
     * Expects at least 19 characters in yyyy-MM-dd HH:mm:ss form. Characters 11 to 15 are the
     * HH:mm part. Anything shorter, including empty or null, gives "-".
     */
    public static String nullStringReturnBarsOrHourAndMin(String src) { //一个横杠
        if(isStringLengthMoreThanZero(src) == false){
            return "-";
        }else{
            if(src.length() < 19){
                return "-";
            }else{
                return src.substring(11, 16);
            }
        }
    }

    /**
     * nPoint selects 0 to 3 decimals. Any other value, negative included, uses 4. Null or empty
     * gives "". Non-numeric text throws NumberFormatException.
     */
    public static String stringForSomePoint(String float1,int nPoint){
        double doublePar = 0;
        String result = "";

        if(isStringLengthMoreThanZero(float1) == true) {
            doublePar = Double.parseDouble(float1);
            if(nPoint == 0){
                result = String.format("%.0f", doublePar);
            }else if(nPoint == 1){
                result = String.format("%.1f", doublePar);
            }else if(nPoint == 2){
                result = String.format("%.2f", doublePar);
            }else if(nPoint == 3){
                result = String.format("%.3f", doublePar);
            }else{
                result = String.format("%.4f", doublePar);
            }
        }

        return result;
    }

    /**
     * The ERRORDATA check runs before scaling, so a missing reading gives "" rather than a scaled
     * sentinel. For example "0.5" with Multiple 1000 and nPoint 0 gives "500".
     */
    public static String stringForSomePointWithMultiple(String float1,int nPoint,double Multiple){
        double doublePar = 0;
        String result = "";

        if(isStringLengthMoreThanZero(float1) == true) {
            doublePar = Double.parseDouble(float1);
            if(doublePar == ERRORDATA){
                return result;
            }

            doublePar = doublePar * Multiple;
            if(nPoint == 0){
                result = String.format("%.0f", doublePar);
            }else if(nPoint == 1){
                result = String.format("%.1f", doublePar);
            }else if(nPoint == 2){
                result = String.format("%.2f", doublePar);
            }else if(nPoint == 3){
                result = String.format("%.3f", doublePar);
            }else{
                result = String.format("%.4f", doublePar);
            }
        }
        return result;
    }

    /**
     * Maps nField codes to Calendar units: 1 and 7 add days, 2 to 6 add minutes, 8 adds nAmount ×
     * 7 days, 9 adds months and 10 adds years. Any other code returns the same instant. For
     * example nField 8 with nAmount 2 moves 14 days ahead.
     */
    public static Date nsdateAddDayWithDate(Date date, int nAmount, int nField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        switch (nField) {
            case 1:
                calendar.add(Calendar.DATE, nAmount);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                calendar.add(Calendar.MINUTE, nAmount);
                break;
            case 7:
                calendar.add(Calendar.DATE, nAmount);
                break;
            case 8:
                calendar.add(Calendar.DATE, (nAmount * 7));
                break;
            case 9:
                calendar.add(Calendar.MONTH, nAmount);
                break;
            case 10:
                calendar.add(Calendar.YEAR, nAmount);
                break;
            default:
                break;
        }
        return calendar.getTime();
    }

    /**
     * The ERRORDATA compare runs only after the null and empty checks pass. Non-numeric text
     * throws NumberFormatException instead of returning false.
     */
    public static boolean isValidWithData(String data) {
        if (data == null || data.length() == 0 || Double.parseDouble(data) == PublicDefine.ERRORDATA) {
            return false;
        }
        return true;
    }

    public static String getMilisecondStr(String dateTime) {
        if (!isStringLengthMoreThanZero(dateTime))
            return "";
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The text is always read as UTC+8, whatever the device's zone, so the epoch milliseconds
        // returned match that offset.
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+08"));

        long milisecond = 0;
        try {
            milisecond = sdf1.parse(dateTime).getTime();
            return milisecond + "";
        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //newTime转barsTime
    public static String barsDateStringToNoBars(String time) {

        if (isStringLengthMoreThanZero(time) == false) {
            return "";
        }else{
            return time.replace(" ", "").replace(":", "").replace("-", "");
        }
    }

    //barsTime转newTime
    public static String barsTimeFormat(String time) {
        // Text shorter than 14 characters, including null, is returned unchanged. Characters past
        // the 14th are dropped.
        if (isStringLengthMoreThanZero(time) == false || time.length() < 14) {
            return time;
        }

        time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) +
                " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);

        return time;
    }

    public static String barsTimeFormatForYearAndMonth(String time) {
        // Keeps only the first 6 characters, rewritten as yyyy-MM. Anything shorter is returned
        // unchanged.
        if (isStringLengthMoreThanZero(time) == false || time.length() < 6) {
            return time;
        }

        time = time.substring(0, 4) + "-" + time.substring(4, 6);
        return time;
    }

    public static String getBarsYearAndMonth(String time) {
        // Keeps the first 10 characters, which is the yyyy-MM-dd part of a dashed timestamp.
        if (isStringLengthMoreThanZero(time) == false || time.length() < 10) {
            return time;
        }

        time = time.substring(0, 10);
        return time;
    }

    public static String barsTimeFormatForYearAndMonthAndDay(String time){
        // Rewrites the first 8 characters as yyyy-MM-dd. Text shorter than 8 characters is
        // returned unchanged.
        if (isStringLengthMoreThanZero(time) == false || time.length() < 8) {
            return time;
        }

        time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8);
        return time;
    }

    /**
     * The preference file is named after the current main account, so each account keeps its own
     * values. A null context falls back to the application context.
     */
    public static boolean getBoolean(Context context, String key, boolean value) {
        if (context == null) {
            context = XLApplication.getInstance().getApplicationContext();
        }
        SharedPreferences sp = context.getSharedPreferences(LoginAccountInfo.getInstance().currentMainAccount, Context.MODE_PRIVATE);
        return sp.getBoolean(key, value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        if (context == null) {
            context = XLApplication.getInstance().getApplicationContext();
        }
        SharedPreferences sp = context.getSharedPreferences(LoginAccountInfo.getInstance().currentMainAccount, Context.MODE_PRIVATE);
        // commit() writes synchronously before returning, so getBoolean sees the new value
        // straight away.
        sp.edit().putBoolean(key, value).commit();
    }

    /**
     * Compares only the calendar day in the default zone, with the time of day ignored.
     * Zero-padded text sorts the same as the numbers for years 0 to 9999. The same day on both
     * sides gives false.
     */
    public static boolean isBeforeDay(Date day1, Date day2) {
        int year1 = PublicDefine.getYearWithDate(day1);
        int month1 = PublicDefine.getMonthWithDate(day1);
        int day_1 = PublicDefine.getDayWithDate(day1);

        int year2 = PublicDefine.getYearWithDate(day2);
        int month2 = PublicDefine.getMonthWithDate(day2);
        int day_2 = PublicDefine.getDayWithDate(day2);

        String strDay1 = String.format("%04d-%02d-%02d", year1, month1, day_1);
        String strDay2 = String.format("%04d-%02d-%02d", year2, month2, day_2);

        return strDay1.compareTo(strDay2) < 0 ? true : false;
    }

    /**
     * Same zero-padded text comparison, limited to year and month, so any two days in one month
     * give false.
     */
    public static boolean isBeforeMonth(Date day1, Date day2) {
        int year1 = PublicDefine.getYearWithDate(day1);
        int month1 = PublicDefine.getMonthWithDate(day1);

        int year2 = PublicDefine.getYearWithDate(day2);
        int month2 = PublicDefine.getMonthWithDate(day2);

        String strDay1 = String.format("%04d-%02d", year1, month1);
        String strDay2 = String.format("%04d-%02d", year2, month2);

        return strDay1.compareTo(strDay2) < 0 ? true : false;
    }

    /**
     * Compares only the years. Two dates in the same year give false.
     */
    public static boolean isBeforeYear(Date day1, Date day2) {
        int year1 = PublicDefine.getYearWithDate(day1);

        int year2 = PublicDefine.getYearWithDate(day2);

        String strDay1 = String.format("%04d", year1);
        String strDay2 = String.format("%04d", year2);

        return strDay1.compareTo(strDay2) < 0 ? true : false;
    }
}
