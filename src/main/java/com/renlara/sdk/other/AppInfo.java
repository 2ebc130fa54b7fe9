/*
 * Holds one ad and the app it promotes: JSON-mapped fields, plus local download progress, decoded
 * bitmaps and editing state. It is passed between components as a Parcelable, where writeToParcel
 * fixes the field order and CREATOR rebuilds the object. Two instances are equal when their appId
 * strings match, and hashCode follows the same field.
 */
package com.renlara.sdk.other;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import unnamed.AppInfoCreator;

public class AppInfo extends BaseModel implements Parcelable {
	/**
	 * Download state and progress. Of this group, only filePath is written to the parcel.
	 */
	public int state;
	public String errorMessage;
	public long totalSize;
	public long completedCount;
	public float percentage;
	public float speed;
	public long remainTime;
	public String filePath;

	@JsonField(name = "task_id")
	public String taskId;
	@JsonField(name = "ad_token")
	public String adToken;
	@JsonField(name = "effective_show_time")
	public Integer effectiveAdDuration = 30;
	@JsonField(name = "ad_type")
	public String adType;
	@JsonField(name = "ad_billing_mode")
	public Integer adBillingMode;
	@JsonField(name = "action_type")
	public Integer actionType = 1;
	@JsonField(name = "ad_title")
	public String adTitle;
	@JsonField(name = "ad_words")
	public String adWords;
	@JsonField(name = "target_url")
	public String targetUrl;
	@JsonField(name = "pic_url")
	public String pictureUrl;
	@JsonField(name = "app_id")
	public String appId;
	@JsonField(name = "app_name")
	public String appName;
	@JsonField(name = "app_package_name")
	public String appPackageName;
	@JsonField(name = "app_description")
	public String appDescription;
	@JsonField(name = "app_size")
	public String appSize;
	@JsonField(name = "app_version")
	public String appVersion;
	@JsonField(name = "app_download_url")
	public String appDownloadUrl;
	@JsonField(name = "app_icon_url")
	public String appIconUrl;
	@JsonField(name = "app_developer")
	public String appDeveloper;
	public Bitmap iconBitmap;
	public int autoInstall = 1;
	public Bitmap adBitmap;
	/**
	 * Written to the parcel after adBitMapSize, and only when non-null.
	 */
	private byte[] adBitMapBytes;
	private int adBitMapSize;
	public boolean isEditing = false;

	public static int getAdBitMapSize(AppInfo appInfo) {
		return appInfo.adBitMapSize;
	}

	public static void setAdBitMapSize(AppInfo appInfo, int adBitMapSize) {
		appInfo.adBitMapSize = adBitMapSize;
	}

	public static void setAdBitMapBytes(AppInfo appInfo, byte[] adBitMapBytes) {
		appInfo.adBitMapBytes = adBitMapBytes;
	}

	public static byte[] getAdBitMapBytes(AppInfo appInfo) {
		return appInfo.adBitMapBytes;
	}

	/**
	 * Uses the app name, or else the package name, joined to the version; otherwise it uses the
	 * download URL's hash code. Spaces are then removed and .apk is appended. Name "My App" with
	 * version "1.2" gives "MyApp_1.2.apk", and a null version gives "MyApp_null.apk".
	 */
	public String getFileName() {
		String fileName = "";
		if (!TextUtils.isEmpty(appName)) {
			fileName = appName + "_" + appVersion;
		} else if (!TextUtils.isEmpty(appPackageName)) {
			fileName = appPackageName + "_" + appVersion;
		} else {
			fileName += appDownloadUrl.hashCode();
		}
		fileName = fileName.replace(" ", "");
		fileName += ".apk";
		return fileName;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel values are read back by position, so this write order is the format the reader must
	 * follow. The Integer fields effectiveAdDuration and actionType are unboxed here and must be
	 * non-null; a missing adBillingMode is written as 0. Download progress, bitmaps and isEditing
	 * are not written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(filePath);
		out.writeString(taskId);
		out.writeString(adToken);
		out.writeInt(effectiveAdDuration);
		out.writeString(adType);
		out.writeInt(adBillingMode != null ? adBillingMode : 0);
		out.writeInt(actionType);
		out.writeString(adTitle);
		out.writeString(adWords);
		out.writeString(targetUrl);
		out.writeString(pictureUrl);
		out.writeString(appId);
		out.writeString(appName);
		out.writeString(appPackageName);
		out.writeString(appDescription);
		out.writeString(appSize);
		out.writeString(appVersion);
		out.writeString(appDownloadUrl);
		out.writeString(appIconUrl);
		out.writeString(appDeveloper);
		out.writeInt(autoInstall);
		out.writeInt(adBitMapSize);
		if (adBitMapBytes != null) {
			out.writeByteArray(adBitMapBytes);
		}
	}

	/**
	 * Android looks up this field by name to recreate instances from a parcel.
	 */
	public static Creator<AppInfo> CREATOR = new AppInfoCreator();

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof AppInfo) {
			AppInfo info = (AppInfo) o;
			// Only appId is compared, and two null ids count as equal.
			return TextUtils.equals(this.appId, info.appId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals: a null appId hashes to 0, like every other AppInfo with a null id.
		return appId != null ? appId.hashCode() : 0;
	}
}
