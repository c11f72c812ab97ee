package net.dravafen.papertrell.bookshelf;

import android.app.Application;

import net.dravafen.papertrell.helpers.FabricHandler;
import net.dravafen.papertrell.helpers.FlurryHandler;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.SocialLayer;

/**
 * The app's process. Starts analytics and push once, before any screen or service runs, so a push
 * or a new token that reaches a closed app finds FlurryHandler set up, and a tapped push's link
 * finds SocialLayer's context (the server address).
 */
public class BookShelfApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FabricHandler.initFabric(this);
        FlurryHandler.getInstance().initFlurry(this, getString(R.string.store_push_sender_id));
        SocialLayer.setContext(this);
    }
}
