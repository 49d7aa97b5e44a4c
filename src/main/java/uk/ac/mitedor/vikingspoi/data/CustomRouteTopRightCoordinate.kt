/*
 * Serializable top-right corner of a cluster's custom route, with latitude and longitude stored as
 * strings.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class CustomRouteTopRightCoordinate(
    val latitude: String,
    val longitude: String
) : Serializable
