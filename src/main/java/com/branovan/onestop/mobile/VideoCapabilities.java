/*
 * Decides whether this device can play a media file described by a JSON object. check() maps the
 * video codec, profile and level, and the AAC audio parameters, to MediaFormat objects. supports()
 * then asks each installed decoder whether it accepts them. The result carries the fingerprint and
 * a boolean for the mp4 container, the video track and the audio track.
 */
package com.branovan.onestop.mobile;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.json.JSONObject;

final class VideoCapabilities {
    /**
     * Scans regular decoders only; a codec that lacks the MIME type throws
     * IllegalArgumentException, which is skipped.
     */
    static boolean supports(final MediaFormat format, final String kind) {
        for (final var codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            try {
                if (codec.getCapabilitiesForType(kind).isFormatSupported(format)) return true;
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return false;
    }

    static JSONObject check(final JSONObject media) throws Exception {
        final var result = new JSONObject()
                .put("fingerprint", media.optString("fingerprint"))
                .put("container", "mp4".equals(media.optString("format")))
                .put("video", false)
                .put("audio", false);
        // A missing "video" object throws out of check(), while missing audio is allowed.
        final var video = media.getJSONObject("video");
        final var audio = media.optJSONObject("audio");
        final var codec = video.optString("codec");
        final var profile = video.optString("profile");
        final var mime = codec.equals("h264") ? "video/avc" : codec.equals("hevc") ? "video/hevc" : "";
        // A profileId of 0 means an unmapped profile, such as h264 "High 10", and leaves "video"
        // false.
        final var profileId = codec.equals("h264")
                ? (profile.equals("Baseline") || profile.equals("Constrained Baseline") ? MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline : profile.equals("Main") ? MediaCodecInfo.CodecProfileLevel.AVCProfileMain : profile.equals("High") ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh : 0)
                : (codec.equals("hevc") && profile.equals("Main") ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain : 0);
        // HDR streams and pixel formats other than yuv420p are never tested and stay unsupported.
        if (profileId != 0 && !video.optBoolean("hdr") && video.optString("pixelFormat").equals("yuv420p")) {
            final var format = MediaFormat.createVideoFormat(mime, video.getInt("width"), video.getInt("height"));
            format.setInteger(MediaFormat.KEY_PROFILE, profileId);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, (float) video.getDouble("fps"));
            format.setInteger(MediaFormat.KEY_BIT_RATE, video.getInt("bitrate"));
            final var raw = video.optInt("level");
            // H.264 level 41 becomes AVCLevel41 and level 30 becomes AVCLevel3. HEVC level 93
            // gives 93/30 = 3 and (93%30)/3 = 1, so HEVCMainTierLevel31; level 120 becomes
            // HEVCMainTierLevel4.
            final var name = codec.equals("h264") ? "AVCLevel" + (raw % 10 == 0 ? raw / 10 : raw) : "HEVCMainTierLevel" + (raw % 30 == 0 ? String.valueOf(raw / 30) : String.valueOf(raw / 30) + (raw % 30) / 3);
            try {
                // The level constant is looked up by field name, and an unknown name throws
                // NoSuchFieldException, leaving "video" false.
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.class.getField(name).getInt(null));
                result.put("video", supports(format, mime));
            } catch (final ReflectiveOperationException ignored) {
            }
        }
        // A file with no audio track counts as audio-supported.
        if (audio == null) {
            result.put("audio", true);
        } else if (audio.optString("codec").equals("aac") && audio.optString("profile").equals("LC")) {
            final var format = MediaFormat.createAudioFormat("audio/mp4a-latm", audio.getInt("sampleRate"), audio.getInt("channels"));
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, audio.getInt("bitrate"));
            result.put("audio", supports(format, "audio/mp4a-latm"));
        }
        return result;
    }
}
