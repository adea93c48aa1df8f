package com.k3k.stubs;

import com.k3k.sdk.base.SDKBase;

/**
 * Stand-in for the channel's sign-in and billing SDK, which is not rebuilt. It only gives its
 * name, so every request keeps SDKBase's answer "false": sign-in refuses and pay stays unpaid.
 */
public class ChannelSDK extends SDKBase {
	@Override
	protected String getName() {
		return "ChannelSDK";
	}
}
