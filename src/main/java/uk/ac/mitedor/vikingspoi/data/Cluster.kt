/*
 * Serializable value holding one cluster's texts, its routes, string-typed display flags and the
 * three corner and centre coordinates of its custom route.
 */
package uk.ac.mitedor.vikingspoi.data

import java.io.Serializable

/**
 * Annotations may be null but routes may not; isOn and both shouldShow flags are strings, so
 * callers must parse them themselves.
 */
data class Cluster(
    val annotations: List<Annotation>?,
    val clusterDescription: String,
    val clusterID: String,
    val clusterTitle: String,
    val customRouteBottomLeftCoordinate: CustomRouteBottomLeftCoordinate,
    val customRouteCentreCoordinate: CustomRouteCentreCoordinate,
    val customRouteFile: String,
    val customRouteTopRightCoordinate: CustomRouteTopRightCoordinate,
    val isOn: String,
    val routes: List<Route>,
    val shouldShowCustomRoute: String,
    val shouldShowPlottedRoute: String
) : Serializable
