/*
 * Carries one test item's id, name, description, result description and integer status, and lets
 * Android pass it between components as a Parcel through writeToParcel and CREATOR.
 */
package cn.zenvavan.test.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 项目测试项
 */

public class TestItemBean implements Parcelable {
	
	public int id;
	public String itemName;
	public String desc;
	public String resultDesc;
	public int status;
	
	public TestItemBean(){}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
	 * only one place misaligns every later read.
	 */
	public TestItemBean(Parcel in){
		id = in.readInt();
		itemName = in.readString();
		desc = in.readString();
		resultDesc = in.readString();
		status = in.readInt();
	}
	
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

	public static final Parcelable.Creator<TestItemBean> CREATOR = 
			new Parcelable.Creator<TestItemBean>() {

				public TestItemBean createFromParcel(Parcel source) {
					return new TestItemBean(source);
				}

				public TestItemBean[] newArray(int size) {
					return new TestItemBean[size];
				}
	};
}
