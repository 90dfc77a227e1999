/*
 * Declares a single start() method for presenters to implement.
 */
package net.calmelor.intercom.commoncode;

public interface BasePresenter {

    void start ();
}
