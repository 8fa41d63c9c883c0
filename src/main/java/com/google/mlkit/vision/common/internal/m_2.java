/*
 * Closes the held MlImage once the Task it listens to completes, whether that Task succeeded,
 * failed or was cancelled, since onComplete runs in each of those cases.
 */
package com.google.mlkit.vision.common.internal;

public final class m_2 implements com.google.android.gms.tasks.OnCompleteListener {
    public final com.google.android.odml.image.MlImage a;

    public m_2(com.google.android.odml.image.MlImage image) {
        this.a = image;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task task) {
        this.a.close();
    }
}
