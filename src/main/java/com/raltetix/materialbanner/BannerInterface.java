package com.raltetix.materialbanner;

/**
 * What a banner's button listener may do with the banner it belongs to.
 */
public interface BannerInterface {

    void dismiss();

    interface OnClickListener {
        void onClick(BannerInterface banner);
    }
}
