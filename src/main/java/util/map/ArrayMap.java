/*
 * Adds the java.util.Map interface to SimpleArrayMap, whose storage keeps keys and values in one
 * interleaved array. The key set, the values collection and the entry set are each created on
 * first request and cached. They hold no data of their own and act on the map's storage by index,
 * so a change through a view changes the map. The entry iterator hands back itself as the current
 * entry, so an entry can be used only until the next call to next or remove. Bulk key operations
 * are built from single-key lookups and removals by index.
 */
package util.map;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
  /**
   * Follows the Set equality contract: equal size and containsAll. If containsAll throws
   * NullPointerException or ClassCastException for the other set's elements, the result is false
   * instead of an exception.
   */
  static <T> boolean equalsSet(Set<T> set, Object object) {
    if (set == object) {
      return true;
    }
    if (object instanceof Set) {
      var s = (Set<?>) object;
      try {
        return set.size() == s.size() && set.containsAll(s);
      } catch (NullPointerException | ClassCastException ignored) {
      }
    }
    return false;
  }

  /**
   * Views are created lazily and reused for the life of the map.
   */
  ArrayMap<K, V>.EntrySet entrySetView;

  ArrayMap<K, V>.KeySet keySetView;

  ArrayMap<K, V>.ValuesCollection valuesView;

  public ArrayMap() {
  }

  public ArrayMap(int capacity) {
    super(capacity);
  }

  public ArrayMap(SimpleArrayMap simpleArrayMap) {
    super(simpleArrayMap);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    EntrySet es = entrySetView;
    if (entrySetView == null) {
      es = new EntrySet();
      entrySetView = es;
    }
    return es;
  }

  @Override
  public Set<K> keySet() {
    KeySet ks = keySetView;
    if (keySetView == null) {
      ks = new KeySet();
      keySetView = ks;
    }
    return ks;
  }

  public boolean containsAllKeys(Collection<?> collection) {
    for (Object obj : collection) {
      if (!containsKey(obj)) {
        return false;
      }
    }
    return true;
  }

  public boolean removeAllKeys(Collection<?> collection) {
    // A change is found by comparing the size before and after, so keys that are not in the map
    // leave the result false.
    int initialSize = size;
    for (Object obj : collection) {
      remove(obj);
    }
    return initialSize != size;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    // Reserves room for the current size plus every incoming entry in one step. If some keys
    // already exist, the extra room stays unused.
    ensureCapacity(size + map.size());
    for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  public boolean retainAllKeys(Collection<?> collection) {
    int initialSize = size;
    // Walks from the last index down, so the shift caused by removeAt never skips an entry. For
    // keys a, b and c, retaining only a: index 2 removes c, index 1 removes b, and index 0 keeps
    // a.
    for (int index = size - 1; index >= 0; index--) {
      if (!collection.contains(keyAt(index))) {
        removeAt(index);
      }
    }
    return initialSize != size;
  }

  // Keys and values are stored interleaved; offset 0 copies keys, offset 1 copies values
  <T> T[] copyToArray(T[] array, int offset) {
    var result = array;
    // If the given array is too short, a new one of the same component type is made. If it is
    // longer, the slot after the last element is set to null.
    if (array.length < size) {
      result =
          (T[]) Array.newInstance(array.getClass().getComponentType(), size);
    }
    for (int index = 0; index < size; index++) {
      // For size 2, keys sit at array[0] and array[2] and values at array[1] and array[3]; with
      // offset 1, index 1 reads array[(1<<1)+1], which is array[3].
      result[index] = (T) this.array[(index << 1) + offset];
    }
    if (result.length > size) {
      result[size] = null;
    }
    return result;
  }

  @Override
  public Collection<V> values() {
    ValuesCollection vs = valuesView;
    if (vs == null) {
      vs = new ValuesCollection();
      valuesView = vs;
    }
    return vs;
  }

  final class KeySet implements Set<K> {
    @Override
    public boolean add(K k) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends K> collection) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      ArrayMap.this.clear();
    }

    @Override
    public boolean contains(Object object) {
      return containsKey(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
      return containsAllKeys(collection);
    }

    @Override
    public boolean equals(Object object) {
      return ArrayMap.equalsSet(this, object);
    }

    @Override
    public int hashCode() {
      // Sums the key hashes, with a null key counting as 0, so the result does not depend on
      // order, as the Set hashCode contract requires.
      int hashCode = 0;
      for (int index = size - 1; index >= 0; index--) {
        var key = keyAt(index);
        hashCode += key == null ? 0 : key.hashCode();
      }
      return hashCode;
    }

    @Override
    public boolean isEmpty() {
      return ArrayMap.this.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
      return new KeyIterator();
    }

    @Override
    public boolean remove(Object object) {
      int index = indexOfKey(object);
      if (index >= 0) {
        removeAt(index);
        return true;
      }
      return false;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
      return removeAllKeys(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
      return retainAllKeys(collection);
    }

    @Override
    public int size() {
      return size;
    }

    @Override
    public Object[] toArray() {
      Object[] objects = new Object[size];
      for (int index = 0; index < size; index++) {
        objects[index] = keyAt(index);
      }
      return objects;
    }

    @Override
    public <T> T[] toArray(T[] array) {
      return copyToArray(array, 0);
    }
  }

  final class ValuesCollection implements Collection<V> {
    @Override
    public boolean add(V v) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends V> collection) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      ArrayMap.this.clear();
    }

    @Override
    public boolean contains(Object object) {
      return indexOf(object) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
      for (Object obj : collection) {
        if (!contains(obj)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean isEmpty() {
      return ArrayMap.this.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
      return new ValueIterator();
    }

    @Override
    public boolean remove(Object object) {
      int index = indexOf(object);
      if (index >= 0) {
        removeAt(index);
        return true;
      }
      return false;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
      int initialSize = size;
      boolean changed = false;
      // removeAt shifts the next value into the current slot, so index steps back to check that
      // slot again and the bound shrinks. For values x, x and y with x removed: index 0 is removed
      // twice, and y is then kept.
      for (int index = 0; index < initialSize; index++) {
        if (collection.contains(valueAt(index))) {
          removeAt(index);
          index--;
          initialSize--;
          changed = true;
        }
      }
      return changed;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
      int initialSize = size;
      boolean changed = false;
      for (int index = 0; index < initialSize; index++) {
        if (!collection.contains(valueAt(index))) {
          removeAt(index);
          index--;
          initialSize--;
          changed = true;
        }
      }
      return changed;
    }

    @Override
    public int size() {
      return size;
    }

    @Override
    public Object[] toArray() {
      int sz = size;
      Object[] objects = new Object[sz];
      for (int index = 0; index < sz; index++) {
        objects[index] = valueAt(index);
      }
      return objects;
    }

    @Override
    public <T> T[] toArray(T[] array) {
      // Offset 1 selects the value slots of the interleaved array.
      return copyToArray(array, 1);
    }
  }

  /**
   * Only iterator and size are supplied here; AbstractSet builds the other operations on them,
   * including removal through the iterator.
   */
  final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
      return new EntryIterator();
    }

    @Override
    public int size() {
      return size;
    }
  }

  final class KeyIterator extends IndexedIterator<K> {
    KeyIterator() {
      super(ArrayMap.this.size);
    }

    @Override
    protected K elementAt(int index) {
      return keyAt(index);
    }

    @Override
    protected void removeAt(int index) {
      ArrayMap.this.removeAt(index);
    }
  }

  final class ValueIterator extends IndexedIterator<V> {
    ValueIterator() {
      super(ArrayMap.this.size);
    }

    @Override
    protected V elementAt(int index) {
      return valueAt(index);
    }

    @Override
    protected void removeAt(int index) {
      ArrayMap.this.removeAt(index);
    }
  }

  // Iterates the entries by acting as the current entry itself, so entries are only valid until the next step
  final class EntryIterator implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V> {
    /**
     * index starts at -1 so the first next moves to 0. lastIndex is taken from size at
     * construction and changes only through remove.
     */
    private int index = -1;
    private int lastIndex = size - 1;
    /**
     * canRemove is true only between next and remove; the getters, setValue, equals and hashCode
     * require it.
     */
    private boolean canRemove;

    EntryIterator() {
    }

    @Override
    public Map.Entry<K, V> next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      index++;
      canRemove = true;
      return this;
    }

    @Override
    public void remove() {
      if (!canRemove) {
        throw new IllegalStateException();
      }
      // removeAt shifts the later entries down, so index steps back by one and lastIndex drops by
      // one. With size 3 and a removal at index 1, index becomes 0 and lastIndex 1, and the next
      // call returns the former third entry at index 1.
      removeAt(index--);
      lastIndex--;
      canRemove = false;

    }

    @Override
    public boolean equals(Object object) {
      if (!canRemove) {
        throw new IllegalStateException(
            "This container does not support retaining Map.Entry objects");
      }
      if (!(object instanceof Map.Entry)) {
        return false;
      }
      Entry<?, ?> entry = (Entry<?, ?>) object;
      return ObjUtils.equal(entry.getKey(), keyAt(index))
          && ObjUtils.equal(entry.getValue(), valueAt(index));
    }

    @Override
    public K getKey() {
      if (!canRemove) {
        throw new IllegalStateException(
            "This container does not support retaining Map.Entry objects");
      }
      return keyAt(index);
    }

    @Override
    public V getValue() {
      if (!canRemove) {
        throw new IllegalStateException(
            "This container does not support retaining Map.Entry objects");
      }
      return valueAt(index);
    }

    @Override
    public boolean hasNext() {
      return index < lastIndex;
    }

    @Override
    public int hashCode() {
      if (!canRemove) {
        throw new IllegalStateException(
            "This container does not support retaining Map.Entry objects");
      }
      K key = keyAt(index);
      V value = valueAt(index);
      // Key hash XOR value hash, with nulls counting as 0, as the Map.Entry contract defines.
      return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public V setValue(V object) {
      if (!canRemove) {
        throw new IllegalStateException(
            "This container does not support retaining Map.Entry objects");
      }
      // Writes straight into the map at the current index.
      return setValueAt(index, object);
    }

    @Override
    public String toString() {
      // Goes through the checked getters, so it throws the same IllegalStateException when no
      // entry is current.
      return getKey() + "=" + getValue();
    }
  }
}
