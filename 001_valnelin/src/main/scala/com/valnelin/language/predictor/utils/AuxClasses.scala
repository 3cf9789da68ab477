package com.valnelin.language.predictor.utils

import com.github.pemistahl.lingua.api.LanguageDetectorBuilder
import com.valnelin.forms.utils.json.blocks.common.Common_.Form
import com.valnelin.forms.utils.json.form.{FormFunctions, FormsReaders}
import org.apache.log4j.Logger
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types.{DataType, StringType, StructField, StructType}
import org.apache.spark.sql.Row
import play.api.libs.json.{JsError, JsSuccess, Json}

import scala.collection.JavaConverters._

object AuxClasses {

  @transient lazy val logg = Logger.getLogger(this.getClass.getName)

  class LanguageDetector(withThreshold: Double)  {

    /**
     * The detector is not serialized with the object. It is built on first use in each JVM.
     */
    @transient lazy val languageDetector = LanguageDetectorBuilder
      .fromAllBuiltInLanguages
      .withMinimumRelativeDistance(withThreshold)
      .build()

    def detectLanguagesOf(s: java.lang.Iterable[String]): Option[String] = {
      val validString = isValidString(s.asScala.toList)
      validString match {
        // Detected languages come back as one string joined by " - ".
        case Some(l) => Some(l.map(languageDetector.detectLanguageOf).mkString(" - "))
        case None => None
      }
    }
  }

  object LanguageDetector {
    def apply(withThreshold: Double): LanguageDetector =
      new LanguageDetector(withThreshold)
  }

  class FindFormLanguage(f: String => String) extends UserDefinedAggregateFunction {

    override def inputSchema: org.apache.spark.sql.types.StructType =
      StructType(StructField("value", StringType) :: Nil)

    // This is the internal fields you keep for computing your aggregate.
    override def bufferSchema: StructType = StructType(
      StructField("count_of_different", StringType) :: Nil
    )

    // This is the output type of your aggregation function.
    override def dataType: DataType = StringType

    override def deterministic: Boolean = true

    // This is the initial value for your buffer schema.
    override def initialize(buffer: MutableAggregationBuffer): Unit = {
      buffer(0) = ""
    }

    // This is how to update your buffer schema given an input.
    override def update(buffer: MutableAggregationBuffer,
                        input: Row): Unit = {
      // The buffer starts as "", so the joined string begins with a comma. returnLanguageFromForm
      // drops the resulting empty tokens.
      buffer(0) = buffer.getAs[String](0) + "," +  input.getAs[String](0)
    }

    // This is how to merge two objects with the bufferSchema type.
    override def merge(buffer1: MutableAggregationBuffer,
                       buffer2: Row): Unit = {
      buffer1(0) = buffer1.getAs[String](0) + "," + buffer2.getAs[String](0)
    }

    // This is where you output the final value, given the final value of your bufferSchema.
    override def evaluate(buffer: Row): Any = {
      f(buffer.getString(0))
    }
  }

  /**
   * Input with no non-empty tokens makes output empty, and head then throws.
   */
  def returnLanguageFromForm(s:String): String = {
    // creates a map with the number of time one string appears on the form
    // looks for the most used different from UNKNOWN
    val output = s.split(",")
      .filter(s => s.length > 0)
      .groupBy(identity)
      .mapValues(_.length)
      .toList.sortBy(_._2)
      .reverse
    // Counts are sorted descending, so UNKNOWN is skipped for the runner-up. For example,
    // ",EN,UNKNOWN,UNKNOWN" gives UNKNOWN→2 and EN→1, so it returns EN. A lone UNKNOWN is still
    // returned.
    if((output.head._1 == "UNKNOWN") & (output.length > 1)){
      output.tail.head._1
    }
    else {
      output.head._1
    }
  }

  def cleanQuestion(regexExpresions: List[String], f: (List[String], String) => String) =
    udf((s: String) => f(regexExpresions, s))

  def cleanQuestionFunction(regexExpresions: List[String], text: String): String = {
    var finalCleanString = text
    for(expresion <- regexExpresions) {
      // Patterns apply in list order, each one to the previous result.
      finalCleanString = expresion.r.replaceAllIn(finalCleanString, "")
    }
    finalCleanString
  }

  def isValidString(s: List[String]): Option[List[String]] = {
    var outputString: Option[List[String]] = None
    // Spaces are removed only for this test. The list is kept as given, so None comes back only
    // for an empty list.
    if(s.map(_.replaceAll(" ", "")).distinct.nonEmpty){
      outputString = Some(s)
    }
    outputString
  }

  val collectTextFromForm = udf((jsonString: String )=> {
    // Malformed JSON makes Json.parse throw rather than reach the JsError branch.
    val json = Json.parse(jsonString)
    json.validate[Form](FormsReaders.formReader) match {
      case JsSuccess(form, _) => {
        FormFunctions.getAllTextAndBlockType(form)
        // The form id is always the first element, ahead of the text.
        Some(form.id :: FormFunctions.getAllText(form))
      }
      case e: JsError => {
        logg.error(jsonString)
        logg.error(e)
        None
      }
    }
  })

}
