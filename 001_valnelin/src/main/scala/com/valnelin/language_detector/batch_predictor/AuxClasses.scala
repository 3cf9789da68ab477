/*
 * Spark helpers for detecting the language of form text: one UDF pulls a form's id and texts from
 * JSON, another strips regex matches, and LanguageDetector labels each string. Labels are then
 * reduced to one per group by FindFormLanguage or findFormLanguage, both choosing the most
 * frequent label.
 */
package com.valnelin.language_detector.batch_predictor

import com.github.pemistahl.lingua.api._
import com.valnelin.forms.utils.json.blocks.common.Common_.Form
import com.valnelin.forms.utils.json.form.{FormFunctions, FormsReaders}
import org.apache.log4j.Logger
import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types.{DataType, StringType, StructField, StructType}
import play.api.libs.json.{JsError, JsSuccess, Json}

import scala.collection.JavaConverters._
import scala.util.matching.Regex

object AuxClasses {
  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)

  class LanguageDetector(withThreshold: Double) {
    /**
     * Lazy and transient, so it is not serialized and each deserialized copy builds its own
     * detector on first use.
     */
    @transient lazy val languageDetector: com.github.pemistahl.lingua.api.LanguageDetector = LanguageDetectorBuilder
      .fromAllBuiltInLanguages
      .withMinimumRelativeDistance(withThreshold)
      .build

    def detectLanguagesOf(s: java.lang.Iterable[String]): Option[String] =
      isValidString(s.asScala.toList) match {
        // Each string is labelled separately and the labels are joined in input order with " - ".
        case Some(l) => Some(l.map(languageDetector.detectLanguageOf).mkString(" - "))
        case None => None
      }
  }

  object LanguageDetector {
    def apply(withThreshold: Double): LanguageDetector = new LanguageDetector(withThreshold)
  }

  class FindFormLanguage extends UserDefinedAggregateFunction {

    override def inputSchema: StructType = StructType(StructField("value", StringType) :: Nil)

    override def bufferSchema: StructType = StructType(StructField("count_of_different", StringType) :: Nil)

    override def dataType: DataType = StringType

    override def deterministic: Boolean = true

    override def initialize(buffer: MutableAggregationBuffer): Unit = buffer.update(0, "")

    override def update(buffer: MutableAggregationBuffer, input: Row): Unit =
      // Values are appended as comma-separated text, and evaluate splits on commas, dropping the
      // empty piece left by the leading separator.
      buffer.update(0, buffer.getAs[String](0) + "," + input.getAs[Any](0))

    override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit =
      buffer1.update(0, buffer1.getAs[String](0) + "," + buffer2.getAs[Any](0))

    override def evaluate(buffer: Row): Any = {

      // Example: ",UNKNOWN,en,UNKNOWN" counts UNKNOWN 2 and en 1, so en is returned.
      val output = buffer
        .getString(0)
        .split(",")
        .filter(_.length > 0)
        .groupBy(identity)
        .mapValues(_.length)
        .toList.sortBy(_._2)
        .reverse
      // Prefer the runner-up when the most frequent value is "UNKNOWN"
      if (output.head._1 == "UNKNOWN" && output.length > 1) output.tail.head._1
      else output.head._1
    }
  }

  def cleanQuestion(regexExpresions: List[Regex]) = udf((s: String) => {
    var finalCleanString = s
    for (expresion <- regexExpresions) {
      // Patterns run in list order, each one working on text that earlier patterns have already
      // cleaned.
      finalCleanString = expresion.replaceAllIn(finalCleanString, "")
    }
    finalCleanString
  })

  def isValidString(s: List[String]): Option[List[String]] = {
    var outputString: Option[List[String]] = None

    // Mapping and distinct keep a non-empty list non-empty, so any list with an element, even a
    // blank one, yields Some.
    if (s.map(_.replaceAll(" ", "")).distinct.nonEmpty) {
      outputString = Some(s)
    }
    outputString
  }

  def findFormLanguage(topN: Int) = udf((languages: Array[String]) => {
    languages
      .groupBy(identity)
      .mapValues(_.length)
      .toList
      .sortBy(_._2)
      .reverse.take(topN).head._1
  })

  val collectTextFromForm = udf((jsonString: String) => {
    val json = Json.parse(jsonString)
    json.validate[Form](FormsReaders.formReader) match {
      case JsSuccess(form, _) =>
        Some(form.id :: FormFunctions.getAllTextAndBlockType(form).map(_ (2)))
      case e: JsError =>
        logg.error(jsonString)
        // On a failed validation the row gets null.
        logg.error(e)
        None
    }
  })

}
