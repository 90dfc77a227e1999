/*
 * Pairs the photo view, which shows the data and reports whether it is attached, with a presenter
 * that loads that data.
 */
package net.calmelor.intercom.photo;

import net.calmelor.intercom.commoncode.BasePresenter;
import net.calmelor.intercom.commoncode.BaseView;

public interface PhotoContract {
    interface View extends BaseView<Presenter> {

        void showData();

        boolean isActive();
    }

    interface Presenter  extends BasePresenter{

        void loadData();
    }
}
