package com.galbera.yqsipcallkit.listeners;

//获取视频的发送/接收分辨率
public interface YQGetDefinitionListener {
    /**
     * 获取发送视频的分辨率
     * 接口定义
     * width:宽
     * height:高
     */
    void getSentDefinition(int width, int height);

    /**
     * 获取接收视频的分辨率
     * 接口定义
     * width:宽
     * height:高
     */
    void getReceiveDefinition(int width, int height);
}
