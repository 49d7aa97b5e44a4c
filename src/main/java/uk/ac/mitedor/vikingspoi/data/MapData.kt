package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

class MapData(val regions:List<Region>?): Serializable{
    /**
     * Each asset image appears once, whatever the order. Null lists or entries at any level are
     * skipped.
     */
    fun getImages() : List<String>{
        val s = HashSet<String>()
        regions?.forEach{ v->
            v?.clusters?.forEach{ j->
                j?.annotations?.forEach{ k->
                    k?.clusterAnnotationAssets?.forEach{l->
                        if (l != null) {
                            s.add(l.clusterAnnotationAssetImage)
                        }
                    }
                }
            }
        }
        return s.toList()
    }
}
