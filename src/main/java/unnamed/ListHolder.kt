/*
 * Holds one mutable string list, created empty for each instance.
 */
package unnamed

import com.telvifen.type.CArrayList

class ListHolder {
    val items: CArrayList<String> = CArrayList()
}
