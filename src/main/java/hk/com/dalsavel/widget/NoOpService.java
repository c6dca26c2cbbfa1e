/*
 * Intent service that accepts any intent and performs no work for it.
 */
package hk.com.dalsavel.widget;

import android.app.IntentService;
import android.content.Intent;

public class NoOpService extends IntentService {

    public NoOpService() {
        super("NoOpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // no-op
    }

}
