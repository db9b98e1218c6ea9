package com.pelmetro.custom.ad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载与读取
 */
public class FileHelper {

    /**
     * 下载文件，成功后才替换旧文件
     * @param url 地址
     * @param filePath 保存路径
     * @return 是否成功
     */
    public static boolean download(String url, String filePath) {
        File tmp = new File(filePath + ".tmp");
        try {
            ADConst.makeDirs(filePath);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(5000);
            if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) return false;
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(tmp);
            copy(is, os);
            is.close();
            os.close();
            return tmp.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        } // end of try
    } // end of download

    /**
     * 读取文本文件
     * @param filePath 路径
     * @return 文件内容
     */
    public static String readFileAsString(String filePath) throws Exception {
        InputStream is = new FileInputStream(filePath);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(is, bytes);
        is.close();
        return bytes.toString("UTF-8");
    } // end of readFileAsString

    static void copy(InputStream is, OutputStream os) throws Exception {
        byte[] buf = new byte[4096];
        int len;
        while ( (len = is.read(buf)) > 0 ) {
            os.write(buf, 0, len);
        } // end of while
    } // end of copy

} // end of class FileHelper
