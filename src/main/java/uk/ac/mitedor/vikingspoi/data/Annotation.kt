/*
 * Holds one cluster annotation's fields, nearly all as strings, with nullable coordinate and asset
 * list. It is Serializable, like its nested CentreCoordinate and CentreOffset, so it serializes
 * whole.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class Annotation(
    val centreCoordinate: CentreCoordinate?,
    val centreOffset: CentreOffset,
    val clusterAnnotationAssets: List<ClusterAnnotationAsset>?,
    val clusterAnnotationFile: String,
    val clusterAnnotationID: String,
    val clusterAnnotationTitle: String,
    val filterGroupName: String,
    val isAFilter: String,
    val sequenceNumber: String,
    val shouldBeIncludedInRoute: String
) : Serializable
