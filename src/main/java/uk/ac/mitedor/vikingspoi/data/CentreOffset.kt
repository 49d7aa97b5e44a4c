/*
 * An x and y offset stored as strings, serializable within Annotation.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class CentreOffset(
    val x: String,
    val y: String
) : Serializable
