// Stand-in for the WebRTC library (org.webrtc), whose native code cannot load on the JVM.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** Plays and records nothing: the stand-in has no audio device. */
public final class JavaAudioDeviceModule {
    public static final class Builder {
        public Builder setAudioAttributes(AudioAttributes attributes) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void release() {
    }
}
