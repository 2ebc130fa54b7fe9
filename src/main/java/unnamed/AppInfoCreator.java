package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlara.sdk.other.AppInfo;

/**
 * Rebuilds an AppInfo from a parcel in the order AppInfo.writeToParcel writes it.
 */
public final class AppInfoCreator implements Parcelable.Creator<AppInfo> {

	@Override
	public final AppInfo createFromParcel(Parcel in) {
		AppInfo info = new AppInfo();
		info.filePath = in.readString();
		info.taskId = in.readString();
		info.adToken = in.readString();
		info.effectiveAdDuration = in.readInt();
		info.adType = in.readString();
		info.adBillingMode = in.readInt();
		info.actionType = in.readInt();
		info.adTitle = in.readString();
		info.adWords = in.readString();
		info.targetUrl = in.readString();
		info.pictureUrl = in.readString();
		info.appId = in.readString();
		info.appName = in.readString();
		info.appPackageName = in.readString();
		info.appDescription = in.readString();
		info.appSize = in.readString();
		info.appVersion = in.readString();
		info.appDownloadUrl = in.readString();
		info.appIconUrl = in.readString();
		info.appDeveloper = in.readString();
		info.autoInstall = in.readInt();
		int size = in.readInt();
		AppInfo.setAdBitMapSize(info, size);
		// The writer adds the array only when it has one, so it is read only for a positive size.
		if (size > 0) {
			AppInfo.setAdBitMapBytes(info, in.createByteArray());
		}
		return info;
	}

	@Override
	public final AppInfo[] newArray(int size) {
		return new AppInfo[size];
	}
}
