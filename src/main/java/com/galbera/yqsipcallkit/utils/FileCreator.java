/*
 * Names files in a directory, appends text to them and reads it back, through one lazily created
 * shared instance. creatFile makes a missing directory, date-stamps log names and applies the
 * CoverType rule only to a file that already exists; a missing file is named, not created. I/O
 * failures are printed, not thrown.
 */
package com.galbera.yqsipcallkit.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileCreator {
    private static final String TAG = "FileCreator";

    private FileCreator() {
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final FileCreator instance = new FileCreator();
    }

    public static FileCreator getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @param filePath 路径，运行时赋值
     * @param fileName 文件名，运行时赋值
     * @param fileSuffix 文件后缀名
     * @param fileType 文件类型，参见FileType
     * @param coverType 覆盖方式，参见CoverType
     * @return 创建好的文件
     */
    public File creatFile(@NonNull String filePath, @NonNull String fileName,String fileSuffix, @FileType int fileType, @CoverType int coverType) {
        if (fileSuffix == null) {
            fileSuffix = "";
        }
        String trueFileName = fileName;
        // Only log files get the suffix here, e.g. "app" with ".txt" becomes
        // "app_<yyyy-MM-dd>.txt"; other types keep fileName exactly as given.
        if (fileType == FileType.TYPE_LOG) {
            trueFileName = trueFileName + "_" + Dates.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd") + fileSuffix;
        }
        //创建文件夹
        File directory = new File(filePath);
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            Log.i(TAG, "directory.mkdirs == " + created);
        }
        File file = new File(filePath, trueFileName);
        if (file.exists()) {
            switch (coverType) {
                // Deletes and recreates the file so it is empty; if createNewFile throws, the
                // trace is printed and the handle is still returned.
                case CoverType.TYPE_COVER: {
                    boolean deleted = file.delete();
                    Log.i(TAG, "file.delete == " + deleted);
                    try {
                        boolean created = file.createNewFile();
                        Log.i(TAG, "file.createNewFile == " + created);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case CoverType.TYPE_NEW_FILE: {
                    // Adds the current millis and the suffix again, e.g. "app_<yyyy-MM-dd>.txt"
                    // becomes "app_<yyyy-MM-dd>.txt<millis>.txt"; the new file is neither checked
                    // nor created.
                    trueFileName = trueFileName + System.currentTimeMillis() + fileSuffix;
                    file = new File(filePath, trueFileName);
                    break;
                }
                case CoverType.TYPE_NORMAL:
                default:
                    break;
            }
        }
        return file;
    }

    //以追加方式向文件写入字符串
    public void writeStringFile(@NonNull File file, @NonNull String msg) {
        // The newline goes before each message, so a fresh file starts with an empty line and the
        // last message has no newline after it.
        String trueMsg = "\n" + msg;
        try {
            FileOutputStream fileOutPutStream = new FileOutputStream(file, true);
            BufferedOutputStream bufferedOutPutStream = new BufferedOutputStream(fileOutPutStream);
            // Example: a 4000-char text yields chunks of 1800, 1800 and 400; if char 1799 is a
            // high surrogate the chunk is 1799 long, keeping the pair whole, since each chunk is
            // encoded to UTF-8 on its own.
            int max_str_length = 1800;
            //如果长度过大，则分段写入
            while (trueMsg.length() > max_str_length) {
                // A chunk never ends between the two halves of a surrogate pair.
                int end = Character.isHighSurrogate(trueMsg.charAt(max_str_length - 1)) ? max_str_length - 1 : max_str_length;
                // A failed chunk is only printed and the loop goes on with the next one, so that
                // piece of text is lost.
                try {
                    bufferedOutPutStream.write(trueMsg.substring(0, end).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                trueMsg = trueMsg.substring(end);
            }
            if (!trueMsg.isEmpty()) {
                try {
                    bufferedOutPutStream.write(trueMsg.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bufferedOutPutStream.close();
            fileOutPutStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //读文件
    public String readStringFile(@NonNull File file) {
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            sb.append(bufferedReader.readLine());
            // readLine strips line terminators, so lines are rejoined with "\n" and a trailing
            // newline is dropped; a file written as "\na\nb" reads back as "\na\nb".
            while ((line = bufferedReader.readLine()) != null) {
                sb.append("\n").append(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException, such as a missing file, whatever was read so far is returned, an
        // empty string if nothing.
        return sb.toString();
    }
}
