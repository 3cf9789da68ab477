package com.valnelin.language.predictor.online

import com.github.pemistahl.lingua.api._
import com.valnelin.forms.utils.json.form.FormFunctions
import com.valnelin.language.predictor.online.configs.{ config, jsonConfig, stringConfig }
import com.valnelin.language.predictor.utils.AuxClasses.{ cleanQuestionFunction, returnLanguageFromForm }
import org.apache.log4j.{ Level, Logger }

object Predictor {

  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName);
  var conf: config = _
  logg.setLevel(Level.WARN)
  /**
   * A higher threshold makes lingua return UNKNOWN for ambiguous text instead of guessing.
   */
  lazy val languageDetector: LanguageDetector = LanguageDetectorBuilder.fromAllBuiltInLanguages().withMinimumRelativeDistance(conf.threshold).build()

  /**
   * Evaluated once, on first use, after the caller has set conf; None for other config types or a
   * form with no texts.
   */
  lazy val predict: Option[String] = conf match {
    case config: jsonConfig ⇒
      val cleanTxt = FormFunctions.getAllText(config.form).map(x ⇒ cleanQuestionFunction(conf.regexList, x))
      // One detected language per text, joined as e.g. "ENGLISH,ENGLISH,SPANISH" for
      // returnLanguageFromForm.
      val languagesDetected = cleanTxt.map(languageDetector.detectLanguageOf).mkString(",")
      // None for a form with no texts, which returnLanguageFromForm can't vote on.
      Some(languagesDetected).filter(_.nonEmpty).map(returnLanguageFromForm)

    case config: stringConfig ⇒
      val cleanTxt = cleanQuestionFunction(conf.regexList, config.text)
      val languagesDetected = languageDetector.detectLanguageOf(cleanTxt).toString
      Some(returnLanguageFromForm(languagesDetected))

    case _ ⇒
      logg.error(s"Couldn't identify the type of config given ${conf.getClass}")
      None
  }
}
