/*
 * Stores byte data in the app's private files by name and reads it back. saveInfo appends to a
 * file, readInfo returns its whole contents, and deleteFile removes it, so starting a file over
 * needs a deleteFile before the next save. PING and TRACE_ROUTE are provided file names.
 */
package com.upyun.networktesttool;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存结果内容
 */
public class SaveResult {
    //ping命令返回结果缓存文件
    public static final String PING = "ping";
    //Traceroute命令返回结果缓存文件
    public static final String TRACE_ROUTE = "Traceroute";
    //当前上下文
    private Context context;

    public SaveResult(Context context){
        this.context = context;
    }

    /**
     * 保存信息
     * @param filename 保存到缓存的文件名
     * @param info 保存的信息
     */
    public synchronized void saveInfo(String filename,byte[] info){
       FileOutputStream out = null;
        try {
            // MODE_APPEND keeps earlier data: saving "a" and then "b" leaves "ab" in the file.
            out = context.openFileOutput(filename, Context.MODE_APPEND);
            out.write(info);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("save "+filename+" info fail",e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("save "+filename+" info fail",e.getMessage());
            e.printStackTrace();
        } finally{
            try {
                if(out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取上一次信息
     * @param filename 从对应filename的缓存文件中读取信息
     * @return 获取的信息
     */
    public byte[] readInfo(String filename){
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        // Stays null when the file is missing or reading fails; an empty file yields an empty
        // array instead.
        byte[] result = null;
        try {
            in = context.openFileInput(filename);
            out = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until end of stream, so a file of any size is read whole.
            while((len = in.read(tmp)) != -1){
                out.write(tmp,0,len);
            }

            result = out.toByteArray();

            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            Log.e("read "+filename+" info fail",e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("read "+filename+" info fail",e.getMessage());
            e.printStackTrace();
        } finally{

            try {
                if(out != null)
                    out.close();
                if(in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void deleteFile(String filename) {

        // getFilesDir is the directory that openFileOutput and openFileInput use, so this names
        // the same file; a missing file is left alone, and the result of delete is not checked.
        String path = context.getFilesDir().getAbsolutePath() + "/" + filename;
        System.out.println(path);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
