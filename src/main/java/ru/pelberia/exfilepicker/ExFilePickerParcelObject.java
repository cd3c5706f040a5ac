package ru.pelberia.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 文件选择结果：所在目录、选中的文件名及数量
 */
public class ExFilePickerParcelObject implements Parcelable {
    public String path = "";
    public ArrayList<String> names = new ArrayList<String>();
    public int count = 0;

    public ExFilePickerParcelObject(String path, ArrayList<String> names, int count) {
        this.path = path;
        this.names = names;
        this.count = count;
    }

    private ExFilePickerParcelObject(Parcel in) {
        path = in.readString();
        count = in.readInt();
        in.readStringList(names);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(count);
        dest.writeStringList(names);
    }

    public static final Parcelable.Creator<ExFilePickerParcelObject> CREATOR = new Parcelable.Creator<ExFilePickerParcelObject>() {
        public ExFilePickerParcelObject createFromParcel(Parcel in) {
            return new ExFilePickerParcelObject(in);
        }

        public ExFilePickerParcelObject[] newArray(int size) {
            return new ExFilePickerParcelObject[size];
        }
    };
}
