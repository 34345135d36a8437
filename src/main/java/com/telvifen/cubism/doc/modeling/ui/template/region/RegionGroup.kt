/*
 * Holds the region list; only subclasses may assign it, and it stays null until they do.
 */
package com.telvifen.cubism.doc.modeling.ui.template.region

abstract class RegionGroup {

    var regions: List<Region>? = null
        protected set

}
