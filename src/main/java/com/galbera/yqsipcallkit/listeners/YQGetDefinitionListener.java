package com.galbera.yqsipcallkit.listeners;

//获取音频的发送/接收质量
public interface YQGetDefinitionListener {
    /**
     * 获取发送音频的发送质量
     * 接口定义
     *deleay:延时值
     * jitter:抖动值
     */
    void getSentDefinition(int deleay, int jitter);

    /**
     * 获取接收音频的接收质量
     * 接口定义
     * deleay:延时值
     * jitter:抖动值
     */
    void getReceiveDefinition(int deleay, int jitter);
}
