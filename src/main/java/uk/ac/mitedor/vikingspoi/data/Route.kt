/*
 * Serializable route holding a name and its coordinates packed into one string.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

data class Route(val coordinates:String,
                 val name:String) : Serializable
