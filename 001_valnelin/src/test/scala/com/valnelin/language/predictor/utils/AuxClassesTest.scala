/*
 * Unit-tests the helpers that the batch jobs use. It checks how a comma-joined list of question
 * languages is reduced to one form language, that cleaning patterns are applied in order, and that
 * isValidString rejects only an empty list. On a local Spark session, it checks that the newer and
 * older form-language aggregations agree on the same grouped rows, and that the older cleaner also
 * applies its patterns in sequence.
 */
package com.valnelin.language.predictor.utils

import com.valnelin.language.predictor.utils.AuxClasses._
import com.valnelin.language_detector.batch_predictor.{AuxClasses => OlderAuxClasses}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

class AuxClassesTest {

  @Test def returnLanguageFromFormTakesTheMostFrequentKnownLanguage(): Unit = {
    // The leading comma leaves an empty first entry. SPANISH appears twice and ENGLISH once.
    assertEquals("SPANISH", returnLanguageFromForm(",ENGLISH,SPANISH,SPANISH"))
    // UNKNOWN is passed over whenever a known language is present, even though it appears twice
    // here against once.
    assertEquals("ENGLISH", returnLanguageFromForm(",UNKNOWN,UNKNOWN,ENGLISH"))
    // With no known language, the result is UNKNOWN.
    assertEquals("UNKNOWN", returnLanguageFromForm(",UNKNOWN"))
  }

  @Test def cleaningAppliesPatternsInOrder(): Unit = {
    // Each pattern runs on the result of the one before: "<>" only appears once the digit is gone.
    assertEquals("xy", cleanQuestionFunction(List("[0-9]", "<>"), "x<1>y"))
    assertEquals("x<>y", cleanQuestionFunction(List("<>", "[0-9]"), "x<1>y"))
  }

  @Test def isValidStringRefusesOnlyAnEmptyList(): Unit = {
    assertEquals(None, isValidString(Nil))
    // Whitespace counts as content; only Nil gives None.
    assertEquals(Some(List(" ")), isValidString(List(" ")))
  }

  @Test def bothFormLanguageAggregationsGiveOneLanguagePerForm(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false").getOrCreate()
    import spark.implicits._
    val questions = Seq(("f1", "UNKNOWN"), ("f1", "UNKNOWN"), ("f1", "ENGLISH"), ("f2", "SPANISH"), ("f2", "ENGLISH"),
      ("f2", "SPANISH"), ("f3", "UNKNOWN")).toDF("form_id", "language").repartition(3)
    def byForm(aggregation: org.apache.spark.sql.Column) =
      questions.groupBy("form_id").agg(aggregation).collect().map(r => r.getString(0) -> r.getString(1)).toMap
    val expected = Map("f1" -> "ENGLISH", "f2" -> "SPANISH", "f3" -> "UNKNOWN")
    assertEquals(expected, byForm(new FindFormLanguage(returnLanguageFromForm)(col("language"))))
    assertEquals(expected, byForm(new OlderAuxClasses.FindFormLanguage()(col("language"))))
    // The older package cleans with compiled patterns, also in order.
    assertEquals(Seq("Hola "), Seq("Hola <b2>").toDF("q")
      .select(OlderAuxClasses.cleanQuestion(List("<[^>]*>".r, "[0-9]".r))(col("q"))).as[String].collect().toSeq)
  }
}
