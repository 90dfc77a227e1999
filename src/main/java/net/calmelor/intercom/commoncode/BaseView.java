/*
 * View contract that receives its presenter of type T through setPresenter.
 */
package net.calmelor.intercom.commoncode;

public interface BaseView<T> {

    void setPresenter (T presenter);
}
