package de.drarora.streamy.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's AAC audio decoder, which Robolectric lacks: one "audio/mp4a-latm"
 * decoder that passes its input through. DASH picks tracks from the manifest's codecs before any
 * segment loads, so without a decoder for them no track is chosen. Installed by Robolectric runs
 * and tests only (install()), never by the app; Robolectric clears it after each test, so each
 * start sets it up anew.
 */
public final class AudioDecoderStandIn {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

    private AudioDecoderStandIn() {
    }

    public static void install() {
        ShadowMediaCodecList.reset(); // a test may start the stand-ins more than once: list it once
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MIME);
        MediaCodecInfo.CodecCapabilities capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.aac.decoder")
                .setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(MIME,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }
}
