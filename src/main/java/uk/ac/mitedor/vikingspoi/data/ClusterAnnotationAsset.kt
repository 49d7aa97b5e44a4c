/*
 * Serializable record of one cluster annotation asset: its ID, description and image, all kept as
 * strings.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class ClusterAnnotationAsset(
    val clusterAnnotationAssetDescription: String,
    val clusterAnnotationAssetID: String,
    val clusterAnnotationAssetImage: String
) : Serializable
