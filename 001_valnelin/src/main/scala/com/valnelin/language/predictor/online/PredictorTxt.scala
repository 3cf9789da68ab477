/*
 * Predicts a text's language by cleaning it with the configured regex list, running the shared
 * Lingua detector, and mapping the detected language's name through returnLanguageFromForm; conf
 * and languageDetector must be assigned before predict runs.
 */
package com.valnelin.language.predictor.online

import com.github.pemistahl.lingua.api.LanguageDetector
import com.valnelin.language.predictor.online.configs.PredictorAguments
import com.valnelin.language.predictor.utils.AuxClasses.{cleanQuestionFunction, returnLanguageFromForm}
import org.apache.log4j.{Level, Logger}

object PredictorTxt {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  /**
   * Both stay null until assigned, and predict dereferences both.
   */
  var conf: PredictorAguments = _
  var languageDetector: LanguageDetector = _

  logg.setLevel(Level.WARN)

  def predict(txt: String): Option[String] = {
    val cleanTxt = cleanQuestionFunction(conf.regexList, txt)
    // toString yields the Language enum constant's name, such as ENGLISH, or UNKNOWN when Lingua
    // cannot decide.
    val languagesDetected = languageDetector.detectLanguageOf(cleanTxt).toString
    // The result is always wrapped in Some, so this method never returns None.
    Some(returnLanguageFromForm(languagesDetected))
  }
}
