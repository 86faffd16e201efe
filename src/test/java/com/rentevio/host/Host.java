package com.rentevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the phone the app runs on: Wi-Fi on with an address on this machine (so the
 * app's subnet search and links reach the stand-ins on 127.0.0.1), the network change announced
 * as Android does (sticky), and a locked keyguard, which the screens ask to dismiss.
 */
public final class Host {
    private Host() {
    }

    public static void prepare(Context context, InetAddress wifiAddress) {
        // The screens ask to dismiss the keyguard, so it is locked here for them to find it so.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(wifiAddress);
        shadowOf(wifi).setConnectionInfo(info);
        // Sent sticky, so a receiver registered after prepare still gets it when it registers.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void prepare(Context context) {
        prepare(context, InetAddress.getLoopbackAddress());
    }

    /**
     * This machine's first IPv4 address on a network with a broadcast address: as the phone's
     * Wi-Fi address it puts the phone on the same LAN as stand-ins bound to this machine.
     */
    public static InetAddress lanAddress() throws Exception {
        // The first match in the order the JDK enumerates interfaces; it throws when there is
        // none.
        for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            for (java.net.InterfaceAddress address : nif.getInterfaceAddresses()) {
                if (address.getAddress() instanceof java.net.Inet4Address && !address.getAddress().isLoopbackAddress()
                        && address.getBroadcast() != null) {
                    return address.getAddress();
                }
            }
        }
        throw new IllegalStateException("this machine has no IPv4 network with a broadcast address");
    }

    /**
     * Adds a codec to the phone: to its codec list (Robolectric's MediaCodecList, whose cached
     * lists are dropped so the codec shows at once) and to the codecs MediaCodec creates by name.
     */
    public static void addCodec(String name, boolean encoder, android.media.MediaFormat format,
                                org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec codec, int inputSize) {
        org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder);
        // Only video codecs get colour formats: Surface for input-surface encoders, YUV420Flexible
        // for buffer input.
        if (format.getString(android.media.MediaFormat.KEY_MIME).startsWith("video/")) {
            caps.setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build());
        // MediaCodecList keeps its built lists in these static fields. Clearing them makes the
        // next query rebuild the lists with the new codec.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sAllCodecInfos", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sRegularCodecInfos", null);
        // Input buffers are inputSize bytes and output buffers are 64 KiB.
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig config = new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(inputSize, 64 * 1024, codec);
        if (encoder) {
            org.robolectric.shadows.ShadowMediaCodec.addEncoder(name, config);
        } else {
            org.robolectric.shadows.ShadowMediaCodec.addDecoder(name, config);
        }
    }

    /**
     * The phone's microphone (a chunk of sound every 10 ms), its AAC encoder and the permission
     * to record, as the app's audio jobs need them.
     */
    public static void microphone(Context context) {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Paces the reads at one chunk per 10 ms. An interrupted read returns 0 bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 3);
                return sizeInBytes;
            }
        });
        addCodec("test.aac.encoder", true, android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1),
                (in, out) -> {
                    // At most 100 bytes go out per input buffer, and the rest of that input is not
                    // copied.
                    int size = Math.min(in.remaining(), 100);
                    for (int i = 0; i < size; i++) {
                        out.put(in.get());
                    }
                }, 16384);
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The system's screen-capture consent, answered yes: the app's consent activity is run, its
     * capture request is answered with a projection token, and the start of the service that the
     * answer goes to (if any) is handed to that running service, as Android does.
     */
    public static void answerScreenCapture(Class<? extends android.app.Activity> consent, android.app.Service running) throws InterruptedException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // Polls with the looper running for up to 10 s. Each started activity it takes off the
        // queue is consumed, including starts of other activities before the consent one.
        if (!until(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started[0] = consent.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        })) {
            throw new AssertionError("no screen-capture consent asked for");
        }
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(consent, started[0]).setup().get();
        // The consent activity's own request for a result, the system's capture request, is
        // answered with RESULT_OK and a fresh grant.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, screenCaptureGrant());
        // Drains every started service. Only starts aimed at running's class reach its
        // onStartCommand, with flags 0 and startId 1; the rest are dropped.
        for (Intent start; running != null && (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(running.getClass().getName())) {
                running.onStartCommand(start, 0, 1);
            }
        }
    }

    /**
     * What the system's screen-capture consent hands back when the user agrees: a projection token
     * for MediaProjectionManager.getMediaProjection(RESULT_OK, grant).
     */
    public static Intent screenCaptureGrant() {
        // attachInterface makes the token's queryLocalInterface return this projection, so a proxy
        // built from the binder gets the local object.
        android.os.Binder token = new android.os.Binder();
        android.media.projection.IMediaProjection projection = new android.media.projection.IMediaProjection.Default() {
            // Every check returns true, so any capability check on the grant passes.
            @Override
            public boolean canProjectVideo() {
                return true;
            }

            @Override
            public boolean canProjectAudio() {
                return true;
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public android.os.IBinder asBinder() {
                return token;
            }
        };
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /**
     * The phone's H.264 decoder: each input buffer it takes counts as a decoded frame.
     */
    public static java.util.concurrent.atomic.AtomicInteger avcDecoder() {
        java.util.concurrent.atomic.AtomicInteger decoded = new java.util.concurrent.atomic.AtomicInteger();
        addCodec("test.avc.decoder", false, android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                (in, out) -> {
                    // All input is consumed and no output is produced. The counter rises once per
                    // input buffer.
                    in.position(in.limit());
                    decoded.incrementAndGet();
                }, 1024 * 1024);
        return decoded;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose a port. The socket closes on return, so the port is free only
        // as of that call.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the main looper for about ms milliseconds, its clock keeping pace with real time.
     */
    public static void idleFor(long ms) throws InterruptedException {
        // Wall-clock bound. Each 20 ms step of the looper's clock is matched by a 20 ms sleep, so
        // queued delays keep pace with threads on real time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * up to 10 s.
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 20 ms is 10 s. The condition is checked once more after the last step, so
        // the result is the final state.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
