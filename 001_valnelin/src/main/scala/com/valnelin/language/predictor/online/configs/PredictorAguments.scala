/*
 * Holds a threshold and a list of regex strings for the online predictor.
 */
package com.valnelin.language.predictor.online.configs

case class PredictorAguments(
    threshold: Double,
    regexList: List[String])
