/**
 * Receives the events of every GridMenu: 0 when an item is chosen, -1 and -2 at the left and
 * right edges of a menu that stops at its edges.
 */
public interface GridListener {
    void onMenuAction(Object source, int actionCode, int selectedIndex);
}
