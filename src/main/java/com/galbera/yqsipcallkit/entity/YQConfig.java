/*
 * Holds call settings as public mutable fields with preset defaults: DEBUG logging, speakerphone
 * on, audio unmuted, the PREPOSITION camera, UDP transport and native ringing. Domain, extension,
 * password, application, audio device and log file settings start null until the caller fills them
 * in.
 */
package com.galbera.yqsipcallkit.entity;

import android.app.Application;

public class YQConfig {
    /**
     * 日志等级
     * 默认 DEBUG
     */
    @YQLogLevel
    public int logcatLevel = YQLogLevel.DEBUG;

    /**
     * 日志文件配置
     */
    public YQLogFileConfig logFileConfig;

    /**
     * 免提
     * 默认免提
     */
    public boolean handsFree = true;

    /**
     * 是否静音
     * 默认不静音
     */
    public boolean muteAudio = false;

    /**
     * 支持多种设备切换
     *  语音 听筒 免提
     *
     */
    public YQAudioDevice currentAudioDevice;

    /**
     * 默认前置 camera：CameraInfo.CAMERA_FACING_FRONT
     * 后置 camera：CameraInfo.CAMERA_FACING_BACK
     */
    public @CameraType int cameraType = CameraType.PREPOSITION;

    public String domain = null;
    public YQTransportType transportType = YQTransportType.Udp;
    public String extension = null;
    public String password = null;
    public boolean nativeRinging = true;

    public Application application = null;
}
