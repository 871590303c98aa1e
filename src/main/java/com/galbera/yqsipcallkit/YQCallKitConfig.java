/*
 * Holds a single YQConfig whose fields the build methods set one at a time. Each build method
 * except buildLogFileConfig returns the YQSdkWrapperImpl singleton instead of this object, so
 * chained calls continue on that wrapper.
 */
package com.galbera.yqsipcallkit;

import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.wrapper.YQBaseConfig;
import com.galbera.yqsipcallkit.wrapper.YQSdkWrapper;

/**
 *
 * 系统设置
 */
public class YQCallKitConfig implements YQBaseConfig {
    /**
     * Created with the object and returned directly by getYQConfig, so callers can change its
     * fields.
     */
    private final YQConfig yqConfig =  new YQConfig();


    @Override
    public YQConfig getYQConfig() {
        return yqConfig;
    }

    @Override
    public void buildLogFileConfig(YQLogFileConfig yqLogFileConfig) {
        yqConfig.logFileConfig = yqLogFileConfig;
    }

    @Override
    public YQSdkWrapper buildHandsFree(boolean def) {
        yqConfig.handsFree = def;
        return YQSdkWrapperImpl.getInstance();
    }

    @Override
    public YQSdkWrapper buildMuteAudio(boolean def) {
        yqConfig.muteAudio = def;
        return YQSdkWrapperImpl.getInstance();
    }

    @Override
    public YQSdkWrapper buildCamera(int facing) {
        yqConfig.cameraType = facing;
        return YQSdkWrapperImpl.getInstance();
    }

    @Override
    public YQSdkWrapper buildLocatLevel(int level) {
        yqConfig.logcatLevel = level;
        return YQSdkWrapperImpl.getInstance();
    }

    @Override
    public YQSdkWrapper buildNativeRinging(boolean enable) {
        yqConfig.nativeRinging = enable;
        return YQSdkWrapperImpl.getInstance();
    }

    /**
     * Abstract although its methods have empty bodies, so callers subclass it and override only
     * onSuccess or onError as needed.
     */
    public static abstract class YQControllCallback {

        public void onSuccess(){

        }

        public void onError(Throwable throwable){

        }

    }
}
