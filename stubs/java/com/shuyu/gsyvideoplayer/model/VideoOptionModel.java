// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of one player option (category, name, int or string value); it only holds the values.
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {

    private final int mCategory;
    private final String mName;
    private final Object mValue;

    public VideoOptionModel(int category, String name, int value) {
        mCategory = category;
        mName = name;
        mValue = value;
    }

    public VideoOptionModel(int category, String name, String value) {
        mCategory = category;
        mName = name;
        mValue = value;
    }
}
