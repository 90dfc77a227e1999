package net.calmelor.intercom.photo;

/**
 * Presenter of the missed-call photo screen. The photo and time are read by the view itself, so
 * loading only asks an attached view to show them.
 */
public class PhotoPresenter implements PhotoContract.Presenter {

    private final PhotoContract.View mView;

    public PhotoPresenter(PhotoContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void start() {
        loadData();
    }

    @Override
    public void loadData() {
        // A view that is no longer attached has nothing to show the data in.
        if (mView.isActive()) {
            mView.showData();
        }
    }
}
