/*
 * A growable array of objects with append, prepend, indexed removal and indexed reads, plus reads
 * that turn an element into an int, String or boolean. The filled slots always sit at the front of
 * elements, and size counts them. ensureCapacity runs before each insert and grows the array when
 * it is full.
 */
package com.cylazo.game;

//动态的Object数组,提供的方法类似于Vector
public final class ObjectList {
  //当前的大小
  private int size;
  
  //Object数组
  private Object[] elements;

  public ObjectList() {
    //Default size is 10.
    this(10);
  }

  public ObjectList(int initialCapacity) {
    elements = new Object[initialCapacity];
  }

  /**
   * The new length is double the current length, or minCapacity if doubling is not enough. For
   * example, length 10 with minCapacity 11 gives 20. Only the first size slots are copied across.
   */
  private void ensureCapacity(int minCapacity) {
    int capacity = elements.length;
    if (minCapacity > capacity) {
      Object old[] = elements;
      int newCapacity = capacity * 2;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      elements = new Object[newCapacity];
      System.arraycopy(old, 0, elements, 0, size);
    }
  }

  //返回自己的clone
  public final ObjectList copy() {
    // The copy's array is exactly size long, so the first add on the copy makes it grow.
    ObjectList list = new ObjectList();
    list.size = size;
    list.elements = new Object[size];
    copyInto(list.elements);
    return list;
  }

  //从数组中移出指定的Object元素
  public final void removeAt(int i) {
    if (i < 0 || i > size)
      throw new ArrayIndexOutOfBoundsException(i + " index <> " + size);
    // Elements after i move left by one. The last slot is then set to null so no extra reference
    // to the removed object stays in the array.
    int moveCount = (size - 1) - i;
    System.arraycopy(elements, i + 1, elements, i, moveCount);
    elements[--size] = null;
  }

  public final void add(Object obj) {
    // A null argument is skipped, so add never stores null.
    if (obj != null) {
      ensureCapacity(size + 1);
      elements[size++] = obj;
    }
  }

  public final void copyInto(Object[] target) {
    System.arraycopy(elements, 0, target, 0, size);    
  }

  public final Object get(int i) {
    // An index outside 0..size-1 returns null instead of throwing.
    return i >= 0 && i < size ? elements[i] : null;
  }

  //清理当前的数组
  public final void clear() {
    for (int i = 0; i < elements.length; i++)
      elements[i] = null;
    // Capacity goes back to 10, whatever it was before.
    elements = new Object[10];
    System.gc();
    size = 0;
  }

  public final void addFirst(Object obj) {
    int i = 0;
    if (i < 0 || i > size)
      throw new ArrayIndexOutOfBoundsException(i + " > " + size);
    ensureCapacity(size + 1);
    // Every element moves right by one to free slot 0. Unlike add, this method stores a null obj.
    System.arraycopy(elements, i, elements, i + 1, size - i);
    elements[i] = obj;
    size++;
  }

  public final int size() {
    return size;
  }

  //Integer.parseInt转换（异常消除）
  public final int getInt(int i) {
    int value;
    try {
      // The element's toString is parsed. A missing element becomes "" through getString, and
      // parseInt throws NumberFormatException on that.
      value = Integer.parseInt(getString(i));
    } catch (ClassCastException cce) {
      try {
        value = ((Integer) get(i)).intValue();
      } catch (NumberFormatException nfe) {
        throw new NumberFormatException("NumberIllegalFormat");
      }
    }
    return value;
  }

  @Override
  public final Object clone() {
    return copy();
  }

  public final String getString(int i) {
    String s = "";
    try {
      // Any exception, including the null that get returns for an out-of-range index, leaves the
      // result as "".
      s = get(i).toString();
    } catch (Exception e) {
    }
    return s;
  }

  //当前是否为空
  public final boolean isEmpty() {
    return size == 0;
  }

  public final boolean getBoolean(int i) {
    boolean flag = false;
    try {
      // Matching "true" ignores case; any other text, or a missing element, gives false.
      flag = get(i).toString().toLowerCase().equals("true");
    } catch (Exception e) {
    }
    return flag;
  }
}
