/*
 * Holds the serializable feed of regions and collects every image path found on cluster annotation
 * assets, skipping null entries at each level of nesting.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

class MapData(val regions:List<Region>?): Serializable{
    fun getImages() : List<String>{
        // A set keeps each path once when several assets share an image, but the order of the
        // returned list is not fixed.
        val images = HashSet<String>()
        regions?.forEach{ region->
            region?.clusters?.forEach{ cluster->
                cluster?.annotations?.forEach{ annotation->
                    annotation?.clusterAnnotationAssets?.forEach{ asset->
                        if (asset != null) {
                            images.add(asset.clusterAnnotationAssetImage)
                        }
                    }
                }
            }
        }
        return images.toList()
    }
}
