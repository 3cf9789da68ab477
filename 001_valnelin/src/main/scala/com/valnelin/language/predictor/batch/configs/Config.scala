/*
 * Mixin traits describe a language-detection job: an id and regex list, an input source (an S3
 * path or a Redshift query and text column), and form-level or query-level output locations.
 */
package com.valnelin.language.predictor.batch.configs
import com.valnelin.spark.redshift.redshiftConfig

trait ConfigLanguageDetector{
  var id:String
  var regexList:List[String]
}

trait JsonConfigInput {
  var inLocation:String
}

trait RedshiftConfigInput {
  var redshift: redshiftConfig
  var query:String
  var text:String
}

trait ConfigFormLevel extends ConfigLanguageDetector {
  var outputLocationForm:String
}

trait ConfigQueryLevel extends ConfigLanguageDetector {
  var position:String
  var outputLocationForm:String
  var outputLocationQuestions:String
}
