/*
 * Serializable region data; its clusters list may be null, and MapData.getImages then skips the
 * region.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class Region (val clusters:List<Cluster>?,
                   val customMapPrefix:String,
                   val hasCustomMap:String,
                   val regionDescription:String,
                   val regionID:String,
                   val regionTitle:String
): Serializable
