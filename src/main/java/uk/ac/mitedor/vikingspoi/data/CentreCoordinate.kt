/*
 * A latitude and longitude pair stored as strings, serializable within Annotation.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class CentreCoordinate(
    val latitude: String,
    val longitude: String
) : Serializable
