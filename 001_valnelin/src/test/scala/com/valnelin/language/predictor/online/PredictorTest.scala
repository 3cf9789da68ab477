/*
 * Checks the online predictors on a single text and on a whole form. PredictorTxt and
 * PredictorJson take their conf and detector by assignment before predict, and a conf can be
 * swapped between calls. Predictor reads a conf of either the string or the JSON kind. Because it
 * reads that conf once, each kind has its own test class.
 */
package com.valnelin.language.predictor.online

import com.github.pemistahl.lingua.api.LanguageDetectorBuilder
import com.valnelin.forms.utils.json.blocks.common.Common_.Form
import com.valnelin.forms.utils.json.form.FormsReaders
import com.valnelin.language.predictor.online.configs.{PredictorAguments, jsonConfig, stringConfig}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

object PredictorTest {
  // Three English questions and one Spanish.
  val form: Form = Json.parse(
    """{"id": "f1", "fields": [
      |{"id": "q1", "type": "short_text", "title": "What is your name?"},
      |{"id": "q2", "type": "short_text", "title": "How did you hear about our company?"},
      |{"id": "q3", "type": "long_text", "title": "Please describe your experience with the product"},
      |{"id": "q4", "type": "short_text", "title": "¿Cómo conociste nuestra empresa?"}]}""".stripMargin).as[Form](FormsReaders.formReader)
  // The part in brackets is English; the regex removes it before detection.
  val mixed = "Me gusta mucho la comida de este restaurante [the food here is lovely and we enjoy coming every single week with all of our friends]"
  /**
   * The character class stops at the first closing bracket, so only the bracketed span is removed.
   */
  val brackets = List("""\[[^\]]*\]""")
}

class PredictorTxtAndJsonTest {
  import PredictorTest._
  /**
   * Built with no minimum relative distance, like the 0.0 thresholds below.
   */
  private val detector = LanguageDetectorBuilder.fromAllBuiltInLanguages().build()

  @Test def textAndFormLanguages(): Unit = {
    PredictorTxt.conf = PredictorAguments(0.0, Nil)
    PredictorTxt.languageDetector = detector
    assertEquals(Some("ENGLISH"), PredictorTxt.predict("Would you recommend us to a friend?"))
    assertEquals(Some("SPANISH"), PredictorTxt.predict("¿Nos recomendarías a un amigo?"))
    // Uncleaned, the longer English span in brackets outweighs the Spanish part.
    assertEquals(Some("ENGLISH"), PredictorTxt.predict(mixed))
    // Reassigning conf takes effect on the next predict; with the brackets removed, only Spanish
    // remains.
    PredictorTxt.conf = PredictorAguments(0.0, brackets)
    assertEquals(Some("SPANISH"), PredictorTxt.predict(mixed))

    PredictorJson.conf = PredictorAguments(0.0, Nil)
    PredictorJson.languageDetector = detector
    // Three of the four titles are English.
    assertEquals(Some("ENGLISH"), PredictorJson.predict(form))
  }
}

// Predictor reads its config once a JVM, so each config type has a class (Surefire forks one JVM a class).
class PredictorStringConfigTest {
  @Test def textLanguageAfterCleaning(): Unit = {
    Predictor.conf = new stringConfig {
      val threshold = 0.0
      var regexList: List[String] = PredictorTest.brackets
      val text: String = PredictorTest.mixed
    }
    assertEquals(Some("SPANISH"), Predictor.predict)
  }
}

class PredictorJsonConfigTest {
  @Test def formLanguage(): Unit = {
    Predictor.conf = new jsonConfig {
      val threshold = 0.0
      var regexList: List[String] = Nil
      val form: Form = PredictorTest.form
    }
    assertEquals(Some("ENGLISH"), Predictor.predict)
  }
}
