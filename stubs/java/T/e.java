// Stand-in for media3's AudioAttributes (the usage the service passes).
package T;

public final class e {
    public final int a;

    public e(int usage) {
        a = usage;
    }
}
