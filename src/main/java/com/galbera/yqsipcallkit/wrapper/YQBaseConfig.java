/*
 * Configuration setters for the SDK wrapper; most return the YQSdkWrapper so calls can chain,
 * while buildLogFileConfig returns nothing and ends a chain.
 */
package com.galbera.yqsipcallkit.wrapper;

import com.galbera.yqsipcallkit.entity.CameraType;
import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.entity.YQLogLevel;

public interface YQBaseConfig {
    YQConfig getYQConfig();

    void buildLogFileConfig(YQLogFileConfig yqLogFileConfig);

    YQSdkWrapper buildHandsFree(boolean handsFree);

    YQSdkWrapper buildMuteAudio(boolean mute);

    YQSdkWrapper buildCamera(@CameraType int cameraType);

    YQSdkWrapper buildLocatLevel(@YQLogLevel int yqLogLevel);

    YQSdkWrapper buildNativeRinging(boolean nativeRinging);
}
