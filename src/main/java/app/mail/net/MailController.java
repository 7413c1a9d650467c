package app.mail.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A service that handles each intent it is started with on its own worker thread. */
public abstract class MailController extends Service {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract void handleIntent(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        U.h callback = new U.h();
        // The service stops once its latest intent is handled.
        callback.b.b(U.i_2.b, result -> stopSelfResult(startId));
        executor.execute(new MailTaskRunnable(this, intent, callback, 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
