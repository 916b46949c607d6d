/*
 * Holds the same five fields as the project test item (id, name, description, result description
 * and status) and serializes them for Android Parcels; the write and read sides must keep the same
 * field order.
 */
package cn.zenvavan.test.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能测试项
 */
public class TestItemFunctionBean implements Parcelable {
	public int id;
	public String itemName;
	public String desc;
	public String resultDesc;
	public int status;

	public TestItemFunctionBean() {
	}

	public TestItemFunctionBean(Parcel in) {
		id = in.readInt();
		itemName = in.readString();
		desc = in.readString();
		resultDesc = in.readString();
		status = in.readInt();
	}

	/**
	 * Zero marks that the written data holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(itemName);
		out.writeString(desc);
		out.writeString(resultDesc);
		out.writeInt(status);
	}

	public static final Parcelable.Creator<TestItemFunctionBean> CREATOR = new Parcelable.Creator<TestItemFunctionBean>() {

		public TestItemFunctionBean createFromParcel(Parcel source) {
			return new TestItemFunctionBean(source);
		}

		// The framework fills this array itself, so its slots start null.
		public TestItemFunctionBean[] newArray(int size) {
			return new TestItemFunctionBean[size];
		}
	};
}
