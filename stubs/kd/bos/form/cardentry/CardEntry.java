// Stand-in of the host platform: an entry shown as cards; rows are selected as in a grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
