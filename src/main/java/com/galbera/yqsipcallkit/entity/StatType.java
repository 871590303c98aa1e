package com.galbera.yqsipcallkit.entity;

/**
 * The call quality rows NetWorkTools collects for audio, video and media encryption.
 */
public enum StatType {
    CAPTURE,
    PLAYBACK,
    PAYLOAD,
    ENCODER,
    DECODER,
    DOWNLOAD_BW,
    UPLOAD_BW,
    ESTIMATED_AVAILABLE_DOWNLOAD_BW,
    ICE,
    IP_FAM,
    SENDER_LOSS,
    RECEIVER_LOSS,
    JITTER,
    ROUNDTRIPDELAY,
    SENT_RESOLUTION,
    RECEIVED_RESOLUTION,
    SENT_FPS,
    RECEIVED_FPS,
    MEDIA_ENCRYPTION,
    /**
     * This row and those below reach the default branch of StatItemData.update and all show the
     * authentication token.
     */
    ZRTP_CIPHER_ALGO,
    ZRTP_KEY_AGREEMENT_ALGO,
    ZRTP_HASH_ALGO,
    ZRTP_AUTH_TAG_ALGO,
    ZRTP_AUTH_SAS_ALGO
}
