package com.valnelin.language.predictor.online

import com.github.pemistahl.lingua.api.LanguageDetector
import com.valnelin.forms.utils.json.blocks.common.Common_.Form
import com.valnelin.forms.utils.json.form.FormFunctions.getAllText
import com.valnelin.language.predictor.online.configs.PredictorAguments
import com.valnelin.language.predictor.utils.AuxClasses.{cleanQuestionFunction, returnLanguageFromForm}
import org.apache.log4j.{Level, Logger}

object PredictorJson {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  /**
   * Both stay null until assigned, so predict throws if it is called before they are set.
   */
  var conf: PredictorAguments = _
  var languageDetector: LanguageDetector = _

  logg.setLevel(Level.WARN)

  def predict(form: Form): Option[String] = {
    val cleanTxt = getAllText(form).map(cleanQuestionFunction(conf.regexList, _))
    // One result per cleaned text, joined with "," as returnLanguageFromForm reads it.
    val languagesDetected = cleanTxt.map(languageDetector.detectLanguageOf).mkString(",")
    // None for a form with no texts, which returnLanguageFromForm can't vote on.
    Some(languagesDetected).filter(_.nonEmpty).map(returnLanguageFromForm)
  }
}
