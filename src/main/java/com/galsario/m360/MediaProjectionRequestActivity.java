/*
 * Asks the user for screen-capture permission and hands the resulting MediaProjection to the bound
 * AppService. onCreate binds the service and opens the system consent screen. onActivityResult
 * tries delivery at once; if the service is not connected yet, the approved result is kept so
 * onResume can try once more before the activity finishes and removes its task.
 */
package com.galsario.m360;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaProjectionRequestActivity extends Activity {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private MediaProjectionManager projectionManager;
    private static final int REQUEST_CODE = 100;

    private AppServiceConnection serviceHelper;

    // Result kept for a later delivery attempt in onResume
    private int pendingResultCode;
    private Intent pendingIntent;

    /**
     * Returns false when the service is not bound yet or the system gives no projection for this
     * result; true only once the service has received the projection.
     */
    private boolean deliverProjection(final int resultCode, final Intent data) {
        final AppService appService = serviceHelper.getService();
        if (appService == null) {
            return false;
        }

        final MediaProjection mp = projectionManager.getMediaProjection(resultCode, data);
        if (mp == null) {
            return false;
        }

        appService.setMediaProjection(mp);
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        log.trace("requestCode:{} resultCode:{}", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Only an approved request is handed on; if delivery fails, for example because no
            // service is available yet, the result is kept and the activity stays for onResume to
            // try again.
            if (Activity.RESULT_OK == resultCode && !deliverProjection(resultCode, data)) {
                pendingResultCode = resultCode;
                pendingIntent = data;
            } else {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceHelper = new AppServiceConnection(this);
        serviceHelper.bind();

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Only results carrying this request code are handled in onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);

    }

    @Override
    protected void onDestroy() {
        log.trace("");
        super.onDestroy();
        serviceHelper.unbind();
    }

    @Override
    protected void onResume() {
        log.trace("");
        super.onResume();
        // A null pendingIntent means nothing is waiting, so an ordinary resume does nothing.
        if (pendingIntent != null && !isFinishing()) {
            // The outcome of this second attempt is ignored; the activity finishes whether or not
            // delivery worked.
            deliverProjection(pendingResultCode, pendingIntent);
            finishAndRemoveTask();
        }
    }
}
