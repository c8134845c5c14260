// Stand-in for media3's Player.Listener: every callback defaults to doing nothing.
package T;

import java.util.List;

public interface K_2 {
    default void a(int value) {}
    default void b(int value) {}
    default void c(e value) {}
    default void d(H_2 error) {}
    default void e(I_2 value) {}
    default void f(z_2 value, int code) {}
    default void g(boolean flag) {}
    default void h(H_2 error) {}
    default void i(boolean flag) {}
    default void k(List items) {}
    default void l(int value, boolean flag) {}
    default void m(int reason, boolean playWhenReady) {}
    default void n(float value) {}
    default void p(int code, L_2 first, L_2 second) {}
    default void q(int playbackState) {}
    default void r(C_2 value) {}
    default void s(V.c_2 value) {}
    default void t(a0_2 value) {}
    default void u(X_2 value) {}
    default void v(int first, int second) {}
    default void x(E_2 metadata) {}
    default void y(J_2 value) {}
    default void z(boolean isPlaying) {}
}
