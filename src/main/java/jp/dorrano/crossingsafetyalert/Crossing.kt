/*
 * Holds one crossing's identifier with its latitude and longitude coordinates.
 */
package jp.dorrano.crossingsafetyalert

data class Crossing(val id: String, val latitude: Double, val longitude: Double)
