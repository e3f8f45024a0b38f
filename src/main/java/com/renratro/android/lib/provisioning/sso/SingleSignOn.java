/*
 * Parcelable holder for three access/refresh token pairs that are passed between apps by the
 * binder call. A Parcel is read positionally, so writeToParcel and readFromParcel must list the
 * six strings in the same order. A new field has to be added at the same spot in both. Null
 * strings survive the round trip.
 */
package com.renratro.android.lib.provisioning.sso;

import android.os.Parcel;
import android.os.Parcelable;

public class SingleSignOn implements Parcelable {
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<SingleSignOn> CREATOR = new SingleSignOnCreator();

	public String HUB_accessToken;
	public String HUB_refreshToken;
	public String accessToken;
	public String refreshToken;
	public String PHOTOS_accessToken;
	public String PHOTOS_refreshToken;

	public SingleSignOn() {
	}

	private SingleSignOn(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		HUB_accessToken = in.readString();
		HUB_refreshToken = in.readString();
		accessToken = in.readString();
		refreshToken = in.readString();
		PHOTOS_accessToken = in.readString();
		PHOTOS_refreshToken = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(HUB_accessToken);
		dest.writeString(HUB_refreshToken);
		dest.writeString(accessToken);
		dest.writeString(refreshToken);
		dest.writeString(PHOTOS_accessToken);
		dest.writeString(PHOTOS_refreshToken);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	private static final class SingleSignOnCreator implements
			Parcelable.Creator<SingleSignOn> {
		@Override
		public SingleSignOn createFromParcel(Parcel in) {
			return new SingleSignOn(in);
		}

		@Override
		public SingleSignOn[] newArray(int size) {
			return new SingleSignOn[size];
		}
	}
}
