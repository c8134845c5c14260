// Stand-in for androidx.collection's SparseArrayCompat: parallel key and value arrays.
package sparse;

public final class IntMap {
    public int size;
    public int[] keys = new int[0];
    public Object[] values = new Object[0];
}
