// Stand-in for Guava's Supplier.
package k2;

public interface i_2 {
    Object get();
}
