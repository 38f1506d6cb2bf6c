/*
 * A Parcelable value with five fields fixed at construction and three that callers fill in later
 * (sort letter, pinyin, selected). The parcel stores no field names, so writeToParcel and CREATOR
 * must keep the same field order. Nothing in the class sets sortLetters or pinyin; callers must do
 * so before relying on them.
 */
package com.zalrilix.v2.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person of the follow list (a teacher or a schoolmate), with the letter it is sorted under and
 * whether it is chosen for a question.
 */
public class SortModel implements Parcelable {

    private final String name;
    private final int type;
    private final int id;
    private final String info;
    private final String imageUrl;
    /**
     * Null until setSortLetters is called; the parcel carries the null through.
     */
    private String sortLetters;
    private String pinyin;
    private boolean selected;

    public SortModel(String name, int type, int id, String info, String imageUrl) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.info = info;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // info, imageUrl and pinyin are left out of this text.
        return "SortModel{name=" + name + ", type=" + type + ", id=" + id + ", sortLetters=" + sortLetters
                + ", selected=" + selected + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, type, id, info, imageUrl, sortLetters, pinyin, selected;
        // createFromParcel reads in exactly this order.
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(id);
        dest.writeString(info);
        dest.writeString(imageUrl);
        dest.writeString(sortLetters);
        dest.writeString(pinyin);
        // A parcel has no boolean write here, so it becomes an int, 1 or 0.
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<SortModel> CREATOR = new Creator<SortModel>() {
        @Override
        public SortModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads match the constructor's order
            // of name, type, id, info, imageUrl.
            SortModel model = new SortModel(in.readString(), in.readInt(), in.readInt(), in.readString(),
                    in.readString());
            // The mutable fields are set directly after construction, in the same order they were
            // written.
            model.sortLetters = in.readString();
            model.pinyin = in.readString();
            // Only 1 reads as true.
            model.selected = in.readInt() == 1;
            return model;
        }

        @Override
        public SortModel[] newArray(int size) {
            return new SortModel[size];
        }
    };
}
