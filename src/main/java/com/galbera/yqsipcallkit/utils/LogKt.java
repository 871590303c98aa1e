/*
 * Sends a message to logcat through LogUtils and, when the config has a log file setting, appends
 * "tag HH:mm msg" to a dated text file. findLogFile rolls to the next numbered file once the
 * current one reaches 512 KiB, using a static index that only ever grows, so files for later days
 * keep the raised number too.
 */
package com.galbera.yqsipcallkit.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galbera.yqsipcallkit.YQSdkWrapperImpl;
import com.galbera.yqsipcallkit.entity.YQConfig;

import java.io.File;

public class LogKt {
    private static int fileLogIndex = 0;

    public static void Loges(@NonNull String tag, @Nullable String msg) {
        YQConfig yqConfig = YQSdkWrapperImpl.getInstance().getYQConfig();
        if(msg != null) {
            LogUtils.bigStre(tag, msg);
        }
        if (yqConfig.logFileConfig != null) {
            try {
                File logFile = findLogFile();
                if (logFile != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(tag).append(" ");
                    sb.append(Dates.getHourAndMinute(System.currentTimeMillis())).append(" ");
                    sb.append(msg);
                    FileCreator.getInstance().writeStringFile(logFile,sb.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private static File findLogFile() {
        YQConfig yqConfig = YQSdkWrapperImpl.getInstance().getYQConfig();
        String filePath  =null;
        String fileName = null;
        File logFile = null;
        if (yqConfig.logFileConfig != null) {
            filePath = yqConfig.logFileConfig.logFilePath;
            fileName = yqConfig.logFileConfig.logFileName;
        }
        if(filePath != null && fileName != null) {
            // Index 0 gives "name_<yyyy-MM-dd>.txt" and index n gives "name_<yyyy-MM-dd>_n.txt",
            // since creatFile puts the suffix after the date.
            if(fileLogIndex == 0) {
                logFile = FileCreator.getInstance().creatFile(filePath, fileName,".txt", FileType.TYPE_LOG, CoverType.TYPE_NORMAL);
            }else {
                logFile = FileCreator.getInstance().creatFile(filePath, fileName,"_" + fileLogIndex + ".txt", FileType.TYPE_LOG, CoverType.TYPE_NORMAL);
            }
        }
        if (logFile != null && logFile.exists()) {
            // At 524288 bytes or more the index moves on and the lookup repeats, stopping at the
            // first file under the limit or not yet on disk; e.g. a full _1 file sends writes to
            // _2.
            if (logFile.length() >= 512*1024) {
                fileLogIndex++;
                logFile = findLogFile();
            }
        }
        return logFile;
    }
}
