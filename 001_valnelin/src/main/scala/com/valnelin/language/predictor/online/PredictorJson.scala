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
    import scala.collection.JavaConverters._
    val cleanTxt = getAllText(form).map(cleanQuestionFunction(conf.regexList, _))
    // Gives one result per cleaned text, joined with " - "; the result is always Some.
    val languagesDetected = languageDetector.detectLanguagesOf(cleanTxt.asJava).asScala.toList.mkString(" - ")
    Some(returnLanguageFromForm(languagesDetected))
  }
}
