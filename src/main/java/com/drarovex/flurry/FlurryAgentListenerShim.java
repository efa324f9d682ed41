/*
 * Passes Flurry's session-start notification to a native handler.
 */
package com.drarovex.flurry;

import com.flurry.android.FlurryAgentListener;

public class FlurryAgentListenerShim implements FlurryAgentListener
{
	public native void onSessionStarted();
}
