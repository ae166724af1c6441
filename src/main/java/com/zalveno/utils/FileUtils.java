/*
 * Groups Android file, storage and network helpers. The static methods check free external space
 * and mount state, copy or move single files, decode a bitmap from a file path and look for a live
 * network. The instance methods build directories and files from paths prefixed by sdPath.
 * write2SDFromInput and writeFromBufInput chain these steps: create the directory, create the
 * file, then stream the input into it. Most failures are printed and turned into a false or null
 * result instead of being thrown.
 */
package com.zalveno.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static String logTag = FileUtils.class.getSimpleName();

    /**
     * 检查存储
     * */
    public static boolean checkAvailableStorage() {
        Log.d(logTag, "checkAvailableStorage E");
        // getAvailableStorage returns 0 when StatFs fails, so this check then returns false.
        long avaliableSize = getAvailableStorage();
        // The threshold is 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB), and exactly that much
        // free space still passes.
        return avaliableSize >= (1024 * 1024 * 10) ;
    }

    /**
     * 复制单个文件
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            // If the source is missing, nothing is copied, no destination is created and the
            // caller gets no signal.
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                try {
                    FileOutputStream fs = new FileOutputStream(newPath);
                    try {
                        // Data moves in 1444-byte chunks until read returns -1, and only byteread
                        // bytes are written each time because the last chunk may be partial.
                        byte[] buffer = new byte[1444];
                        while ((byteread = inStream.read(buffer)) != -1) {
                            bytesum += byteread; //字节数 文件大小
                            System.out.println(bytesum);
                            fs.write(buffer, 0, byteread);
                        }
                    } finally {
                        // The nested finally blocks close the output before the input, and each
                        // one runs even if the copy loop throws.
                        fs.close();
                    }
                } finally {
                    inStream.close();
                }
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }
    }


    /**
     * 判断外部存储剩余空间
     * @return long 可用空间（单位字节bytes）
     */
    public static long  getAvailableStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory().toString();
        Log.d(logTag,"getAvailableStorage. storageDirectory : " + storageDirectory);
        long avaliableSize = 0;
        try {
            StatFs stat = new StatFs(storageDirectory);
            // Both factors are cast to long before multiplying. For example, 1,000,000 blocks of
            // 4096 bytes gives 4,096,000,000, which is beyond the int range.
            avaliableSize = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
            Log.d(logTag,"getAvailableStorage. avaliableSize : " + avaliableSize);
        } catch( RuntimeException ex ) {
            // A RuntimeException from StatFs leaves the size at 0, so callers see no free space
            // instead of an error.
            Log.e(logTag,"getAvailableStorage - exception. return 0");
        }
        return avaliableSize;
    }

    /**
     *从文件中读bitmap
     */
    public static Bitmap getLoacalBitmap(String url) {
        try {
            FileInputStream fis = new FileInputStream(url);
            try {
                // decodeStream returns null for data that is not a decodable image. The stream is
                // closed in finally in both cases.
                return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file also returns null, so null stands for either a missing file or an
            // undecodable one.
            e.printStackTrace();
            return null;
        }
    }


    /*
     * 判断是否有连接可用
     */
    public static boolean isNetworkAvailabel(Context context) {
        ConnectivityManager  conn_manager = (ConnectivityManager ) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that is treated as no connection.
        if (conn_manager == null) 
            return false;
        NetworkInfo[] info = conn_manager.getAllNetworkInfo();      
        if(info != null)      
        {         
            for(int i = 0; i < info.length; i++){        
                // The first network found in CONNECTING or CONNECTED state returns true, so a link
                // that is still being set up already counts as available.
                if(info[i].getState() == NetworkInfo.State.CONNECTED || 
                        info[i].getState() == NetworkInfo.State.CONNECTING){        
                    return true;        
                }
            }
        }
        return false;
    }

    public static boolean isSDCardPresent() {
        boolean ret = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        return ret;
    }

    public static boolean isSdCardWrittenable() {
        // This is the same test as isSDCardPresent, so a read-only mount (MEDIA_MOUNTED_READ_ONLY)
        // returns false.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean moveFile(String srcFile, String dstFile) // 文件移动    
    {    

        File oldfile = new File(srcFile);    
        // A missing source or a directory source returns false before anything is created.
        if (!oldfile.exists() || !oldfile.isFile())
        {     
            return false;    
        }

        File newFile = new File(dstFile);
        // dstFile must have a parent component, because getParentFile() is dereferenced here. The
        // result of mkdirs is ignored, and the outcome of renameTo decides the return value.
        if(!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        return oldfile.renameTo(newFile);    
    }
    /**
     * This prefix is prepended by creatSDDir and creatSDFile, but not by isFileExist or
     * deleteFile, which take paths as given.
     */
    private String sdPath = "";

    /* 判断是否存在 */
    public boolean  isFileExist(String path) {
        File file = new File(path);
        return file.exists() ;
    }
    /* 创建文件夹 */
    public File creatSDDir(String dirName) {
        File dir = new File(sdPath +  dirName );
        // mkdir creates only the last path level and its result is ignored, so an existing
        // directory is fine and the File is returned either way.
        dir.mkdir();
        return dir;
    }

    /**

     * 在SD卡上创建文件

     *

     * @throws IOException

     */

    public File creatSDFile(String fileName) throws IOException {

        File file = new File(sdPath + fileName);

        // createNewFile returns false for an existing file and leaves it untouched, and it throws
        // IOException when the parent directory does not exist.
        file.createNewFile();

        return file;
    }

    /**

     * 删除文件

     *

     * @param path

     */

    public boolean deleteFile(String path) {

        File file = new File(path);

        return file.delete();
    }

    public String getSDPATH(){
        return sdPath;
    }

    /**

     * 将输入流写入SD卡上的文件

     *

     * @param path

     * @param fileName

     * @param input

     */

    public File write2SDFromInput(String path,String fileName, InputStream input) {

        File file = null;

        OutputStream output = null;

        try {
            // The directory is created first so that creatSDFile has a parent. The file path is a
            // plain concatenation: path "a/" and fileName "b.txt" give "a/b.txt", but path "a"
            // gives "ab.txt".
            creatSDDir(path);

            file = creatSDFile(  path + fileName);

            output = new FileOutputStream(file);

            byte buffer[] = new byte[4 * 1024];
            int len;
            // Data is copied in 4 KiB chunks until read returns -1. The input stream is never
            // closed here, so the caller keeps ownership of it.
            while (((len = input.read(buffer))) != -1) {

                output.write(buffer,0,len);

            }

            output.flush();

        } catch (Exception e) {

            // Errors are printed, and a partly written file is deleted; null is returned then.
            e.printStackTrace();
            // Any failure after the file was created deletes the partly written file, so null is
            // returned instead.
            if (file != null) {
                file.delete();
                file = null;
            }

        } finally {

            try {

                // If file creation or opening failed, output is still null. The
                // NullPointerException from close is then caught and printed by the catch below.
                output.close();

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
        return file;

    }



    /**
     * Follows the same steps and failure handling as write2SDFromInput, with an 8096-byte buffer
     * and a buffered input that it also leaves open.
     */
    public File writeFromBufInput(String path,String fileName, BufferedInputStream input) {

        File file = null;

        OutputStream output = null;

        try {
            creatSDDir(path);

            file = creatSDFile(  path + fileName);
            output = new FileOutputStream(file);

            byte buffer[] = new byte[8096];
            int len;
            while (((len = input.read(buffer))) != -1) {
                output.write(buffer,0,len);
            }

            output.flush();

        } catch (Exception e) {

            e.printStackTrace();
            if (file != null) {
                file.delete();
                file = null;
            }

        } finally {

            try {

                output.close();

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
        return file;

    }
}
