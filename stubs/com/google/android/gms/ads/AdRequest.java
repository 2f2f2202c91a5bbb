package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served: an ad request, built but never
 * sent.
 */
public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
	public static final int ERROR_CODE_NO_FILL = 3;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * Ignored here; the SDK records test devices.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder setGender(int gender) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
