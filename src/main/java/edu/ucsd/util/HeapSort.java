package edu.ucsd.util;

/**
 * In-place heap sort.
 */
public class HeapSort {

  /**
   * Sorts the array in place, in ascending compareTo order.
   * @param array the elements to sort
   */
  public static void sort(Comparable[] array) {
    int n = array.length;
    for (int i = n / 2 - 1; i >= 0; i--) {
      siftDown(array, i, n);
    }
    for (int end = n - 1; end > 0; end--) {
      Comparable temp = array[0];
      array[0] = array[end];
      array[end] = temp;
      siftDown(array, 0, end);
    }
  }

  /**
   * Moves the element at index down until the heap of the given size is in order again.
   */
  private static void siftDown(Comparable[] array, int index, int size) {
    Comparable element = array[index];
    int child;
    while ((child = 2 * index + 1) < size) {
      if (child + 1 < size && array[child + 1].compareTo(array[child]) > 0) {
        child++;
      }
      if (array[child].compareTo(element) <= 0) {
        break;
      }
      array[index] = array[child];
      index = child;
    }
    array[index] = element;
  }
}
