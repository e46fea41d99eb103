/*
 * Singly linked node carrying three ints and a next reference.
 */
package unnamed;

final class Node {
  int offset;

  int index;

  int count;

  Node next;

  Node(LayerEncoder layerEncoder) {

  }
}
