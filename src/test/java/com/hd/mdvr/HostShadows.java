package com.hd.mdvr;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowViewGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host configuration: empty pass-through shadows that replace Robolectric's fakes of TabActivity,
 * TabHost and ViewAnimator, so that the real framework code runs as on a phone.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(ViewAnimator.class)
	public static class ViewAnimatorShadow extends ShadowViewGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 34)
	public static class SandboxAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Robolectric's AudioTrack takes only byte writes: 16-bit samples (write(short[], ...)) reach a
	 * native stub that accepts none. This hands them on as the little-endian bytes a phone plays,
	 * so ShadowAudioTrack counts them and tells its listeners.
	 */
	@Implements(AudioTrack.class)
	public static class AudioTrackShadow extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			byte[] bytes = new byte[sizeInShorts * 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
			return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
		}
	}
}
