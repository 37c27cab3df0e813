package app.video;

import android.os.Handler;

import e.e.a.a.a2;
import e.e.a.a.b1;
import e.e.a.a.e3.c0;
import e.e.a.a.e3.y;
import e.e.a.a.l2;
import e.e.a.a.n1;
import e.e.a.a.n2;
import e.e.a.a.o1;
import e.e.a.a.w1;
import e.e.a.a.y1;
import e.e.a.a.z1;
import e.e.a.a.z2.n0;

import java.util.List;

class PlayerListener implements y1.e_2 {
    final l2 player;

    PlayerListener(TimelineView timelineView, l2 player) {
        this.player = player;
    }

    @Override
    @Deprecated
    public void a() {
        z1.a(this);
    }

    @Override
    public void a(int i) {
        z1.d(this, i);
    }

    @Override
    public void a(int i, int i2) {
        y.a(this, i, i2);
    }

    @Override
    @Deprecated
    public void a(int i, int i2, int i3, float f) {
        y.a(this, i, i2, i3, f);
    }

    @Override
    public void a(int i, boolean z) {
        e.e.a.a.t2.c_2.a(this, i, z);
    }

    // Retries the player three seconds after this callback
    @Override
    public void a(b1 value) {
        new Handler().postDelayed(new PlayStartTask(this), 3000L);
    }

    @Override
    public void a(c0 value) {
        y.a(this, value);
    }

    @Override
    public void a(n1 value, int i) {
        z1.a(this, value, i);
    }

    @Override
    public void a(n2 value, int i) {
        z1.a(this, value, i);
    }

    @Override
    @Deprecated
    public void a(n2 value, Object object, int i) {
        z1.a(this, value, object, i);
    }

    @Override
    public void a(o1 value) {
        z1.a(this, value);
    }

    @Override
    public void a(e.e.a.a.t2.b_2 value) {
        e.e.a.a.t2.c_2.a(this, value);
    }

    @Override
    public void a(w1 value) {
        z1.a(this, value);
    }

    @Override
    public void a(e.e.a.a.x2.a_2 value) {
        a2.a(this, value);
    }

    @Override
    public void a(y1.b_2 value) {
        z1.a(this, value);
    }

    @Override
    public void a(y1.f_2 first, y1.f_2 second, int i) {
        z1.a(this, first, second, i);
    }

    @Override
    public void a(y1 source, y1.d_2 value) {
        z1.a(this, source, value);
    }

    @Override
    public void a(n0 first, e.e.a.a.b3.l second) {
        z1.a(this, first, second);
    }

    @Override
    public void a(List<e.e.a.a.x2.a_2> list) {
        z1.a(this, list);
    }

    @Override
    public void a(boolean z) {
        e.e.a.a.r2.r.a(this, z);
    }

    @Override
    @Deprecated
    public void a(boolean z, int i) {
        z1.b(this, z, i);
    }

    @Override
    public void b() {
        y.a(this);
    }

    @Override
    public void b(int state) {
        z1.b(this, state);
    }

    @Override
    public void b(List<e.e.a.a.a3.b_2> list) {
        a2.a(this, list);
    }

    @Override
    @Deprecated
    public void b(boolean z) {
        z1.c(this, z);
    }

    @Override
    public void b(boolean z, int i) {
        z1.a(this, z, i);
    }

    @Override
    @Deprecated
    public void c(int i) {
        z1.c(this, i);
    }

    @Override
    public void c(boolean z) {
        z1.a(this, z);
    }

    @Override
    public void d(int i) {
        z1.a(this, i);
    }

    @Override
    public void d(boolean z) {
        z1.d(this, z);
    }

    @Override
    public void e(boolean z) {
        z1.b(this, z);
    }
}
