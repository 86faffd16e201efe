package com.rentevio.host;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The phone's audio service granting the playback-capture policy that a screen-capture
 * permission allows (Robolectric's AudioManager has no audio service to register it with); the
 * captured sound then comes from the phone's recording source (see {@link Host#microphone}).
 */
@Implements(AudioManager.class)
public class PlaybackCaptureShadow extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Giving the policy a registration id makes it count as registered, and SUCCESS is
        // returned without any audio service.
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }
}
