package com.wellario.seattleclouds;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names a page: the fragment class to show and its arguments.
 */
public class FragmentInfo implements Parcelable {
	public final String fragmentClassName;
	public final Bundle args;

	public FragmentInfo(String fragmentClassName, Bundle args) {
		this.fragmentClassName = fragmentClassName;
		this.args = args;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fragmentClassName);
		// Written in the order createFromParcel reads them.
		dest.writeBundle(args);
	}

	public static final Parcelable.Creator<FragmentInfo> CREATOR = new Parcelable.Creator<FragmentInfo>() {
		@Override
		public FragmentInfo createFromParcel(Parcel source) {
			// Read with the app's class loader so arguments of app classes, such as a serialized
			// PodcastItem, can be restored.
			return new FragmentInfo(source.readString(), source.readBundle(FragmentInfo.class.getClassLoader()));
		}

		@Override
		public FragmentInfo[] newArray(int size) {
			return new FragmentInfo[size];
		}
	};
}
