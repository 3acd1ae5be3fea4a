package com.tormeto.shuxi.logic

/** Cloud processing tools, each with its channel key, optional credit code
 *  and the kind of file it picks. */
enum class CloudTool(
    val id: String,
    val label: String,
    val hint: String,
    val channelKey: String,
    val creditCode: String?,
    val pick: String,
) {
    /**
     * Credit code can differ from the channel key, as here and for Speech, so keep both.
     */
    Watermark("watermark", "AI 去水印", "去掉图片上的水印。要指定区域时，用画笔标出来。", "image_watermark", "image_remove", "image"),
    Background("bg", "AI 去背景", "去掉图片背景，只保留主体。", "image_bg_remove", "image_bg_remove", "image"),
    VideoBackground("video-bg", "AI 视频去背景", "去掉视频背景，视频请控制在 3 分钟内。", "video_bg_remove", "video_bg_remove", "video"),
    /**
     * Denoise and Vocal carry no credit code, so creditCode is null for them.
     */
    Denoise("denoise", "音频降噪", "降低视频或音频里的底噪，时长请控制在 1 小时内。", "audio_denoise", null, "media"),
    Vocal("vocal", "人声分离", "把人声和伴奏分开，时长请控制在 1 小时内。", "vocal_separation", null, "media"),
    Speech("speech", "AI 语音转文字", "把语音转成文字，可以直接复制。", "speech_to_text", "audio_speech_to_text", "media"),
}
