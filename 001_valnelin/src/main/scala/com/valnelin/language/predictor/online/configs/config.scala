/*
 * Configs Predictor matches on: a detector threshold and cleaning regexes, plus a form or text.
 */
package com.valnelin.language.predictor.online.configs

import com.valnelin.forms.utils.json.blocks.common.Common_.Form

trait config {
  /**
   * Passed to the detector as its minimum relative distance.
   */
  val threshold: Double
  var regexList: List[String]
}

trait jsonConfig extends config {
  val form: Form
}

trait stringConfig extends config {
  val text: String
}
