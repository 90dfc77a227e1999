// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of its shared player manager, keeping only the settings the app passes; it plays nothing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {

    private static GSYVideoManager sInstance;

    private List<VideoOptionModel> mOptionModelList = new ArrayList<>();
    private boolean mNeedMute = false;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Options for the next player that is set up; a null list clears them. */
    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        mOptionModelList = optionModelList == null
                ? new ArrayList<VideoOptionModel>()
                : new ArrayList<>(optionModelList);
    }

    public boolean isNeedMute() {
        return mNeedMute;
    }

    public void setNeedMute(boolean needMute) {
        mNeedMute = needMute;
    }
}
