package com.valnelin.language_detector.batch_predictor.configs

import com.valnelin.spark.redshift.redshiftConfig

/**
* Traits that group all configuration.
*/

trait ConfigLanguageDetector {
  /**
   * As an abstract var, implementers must supply both a getter and a setter.
   */
  var id: String
}

trait ConfigQueryLevel extends ConfigLanguageDetector {
  var position: String
  /**
   * A class mixing in both level traits defines outputLocationForm once, satisfying both
   * declarations.
   */
  var outputLocationForm: String
  var outputLocationQuestions: String
}

trait ConfigFormLevel extends ConfigLanguageDetector {
  var outputLocationForm: String
}

/**
* Traits to process Redshift input format
*/
trait RedshiftConfigInput {
  var redshift: redshiftConfig
  var query: String
  var text: String
}

/**
* Traits to process Json input format
*/
trait JsonConfigInput {
  var inLocation: String
}
