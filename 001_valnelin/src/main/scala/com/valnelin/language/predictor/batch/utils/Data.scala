/*
 * Loads the rows for a language-detection run as an optional DataFrame, taking the source from the
 * config's input trait and the columns from its level trait. JSON configs read S3 text, sample it
 * and split each extracted pair into id and text columns. Redshift configs run their query and
 * keep the configured columns. A read failure or an empty query result becomes None, which the
 * companion apply returns.
 */
package com.valnelin.language.predictor.batch.utils

import com.valnelin.language.predictor.batch.configs.{ConfigFormLevel, ConfigLanguageDetector, ConfigQueryLevel, JsonConfigInput, RedshiftConfigInput}
import com.valnelin.language.predictor.utils.AuxClasses.collectTextFromForm
import com.valnelin.spark.redshift.GetRedshiftData
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf}
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

class Data(configModel: ConfigLanguageDetector,
           bucket:String,
           sparkSessionVals:SetSparkRedshiftContext){

  /**
   * Transient and lazy, so the logger is not serialized with this object and is rebuilt on first
   * use after deserialization.
   */
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  /**
   * The JSON case is matched first, so a config that mixes in both input traits reads from S3; a
   * config that matches no case here or in the inner matches throws a MatchError.
   */
  val data:Option[DataFrame] = configModel match {

    case configLanguageDetector: ConfigLanguageDetector with JsonConfigInput =>

      // Try turns a path that cannot be read into a logged None.
      val isDataAvailable = Try(sparkSessionVals.session.read.textFile(s"s3a://${configLanguageDetector.inLocation}"))

      // The first array element becomes the id and the last becomes the text.
      val getId= udf((form: mutable.WrappedArray[String]) => form.head)
      val getText = udf((form: mutable.WrappedArray[String]) => form.last)

      isDataAvailable match {
        case Success(data) =>
          // show triggers a Spark job and prints up to 20 rows.
          data.show()
          // work on a fixed-seed 30% sample of the input
          val sampledForms = data.sample(0.3, 123)
                            .withColumn("id_plus_text", collectTextFromForm(col("value")))
                            .filter("id_plus_text is not null")

          configLanguageDetector match {
            case _:ConfigFormLevel =>
              // head plus tail:_* fits select(String, String*); an id of "form_id" gives
              // select("form_id", "questions").
              val varsToKeep:List[String] = List(configLanguageDetector.id,"questions")
              Some(sampledForms.withColumn(configLanguageDetector.id, getId(col("id_plus_text")))
                          .withColumn("questions", getText(col("id_plus_text")))
                          .select(varsToKeep.head, varsToKeep.tail:_*))
            // A form has no position column; FindLanguage reads the text at query level as "question".
            case _:ConfigQueryLevel =>
              val varsToKeep:List[String] = List(configLanguageDetector.id, "question")
              Some(sampledForms.withColumn(configLanguageDetector.id, getId(col("id_plus_text")))
                          .withColumn("question", getText(col("id_plus_text")))
                          .select(varsToKeep.head, varsToKeep.tail:_*))
          }
        case Failure(e) =>
          logg.error(s"$e")
          None
      }
    case configLanguageDetector: ConfigLanguageDetector with RedshiftConfigInput =>
      val redshiftData=
        new GetRedshiftData(configLanguageDetector.redshift,
          Some(configLanguageDetector.query)).data

      redshiftData match {
        case Some(output) =>
          configLanguageDetector match {
            case _:ConfigFormLevel =>
              // Column names come from the config and must exist in the query result; the query
              // level inserts position between id and text.
              val varsToKeep:List[String] = List(configLanguageDetector.id, configLanguageDetector.text)
              Some(output.select(varsToKeep.head, varsToKeep.tail:_*))
            case configQueryLevel:ConfigQueryLevel =>
              val varsToKeep:List[String] = List(configLanguageDetector.id, configQueryLevel.position,
                configLanguageDetector.text)
              Some(output.select(varsToKeep.head, varsToKeep.tail:_*))
          }
        case None => None
      }
  }
}

object Data{
  /**
   * Returns only the DataFrame and discards the Data instance.
   */
  def apply(configModel: ConfigLanguageDetector,
            bucket:String,
            sparkSessionVals:SetSparkRedshiftContext): Option[DataFrame] = {
    new Data(configModel,
             bucket,
             sparkSessionVals).data
  }
}
