package com.google.mlkit.vision.common.internal;

public final class m_2 implements com.google.android.gms.tasks.f_2 {
    public final com.google.android.odml.image.h_2 a;

    public m_2(com.google.android.odml.image.h_2 image) {
        this.a = image;
    }

    @Override
    public final void a(com.google.android.gms.tasks.m_2 task) {
        int i = MobileVisionBase.C;
        this.a.close();
    }
}
